/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.util;

/** Prints one line a call to the console. */
public class Log
{
   public static void trace(String me, String text)
   {
      print("TRACE", me, text);
   }

   public static void info(String me, String text)
   {
      print("INFO", me, text);
   }

   public static void warn(String me, String text)
   {
      print("WARN", me, text);
   }

   public static void error(String me, String text)
   {
      print("ERROR", me, text);
   }

   private static void print(String level, String me, String text)
   {
      System.out.println(level + " " + me + ": " + text);
   }
}
