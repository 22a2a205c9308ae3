package com.quaremex.burgershop.resources;

public final class R {

   private R() {}

   public static final class raw {
      private raw() {}

      public static final int notification_big_picture = 2130903040;
      public static final int people_cheer = 2130903041;
   }

   public static final class drawable {
      private drawable() {}

      public static final int notification_small_icon = 2130771968;
   }
}
