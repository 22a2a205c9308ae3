package com.quaremex.burgershop;

public final class R {
	public static final class style{
public static final int BaseUnityTheme=0x7F050000;
public static final int UnityThemeSelector=0x7F050001;
public static final int UnityThemeSelector_Translucent=0x7F050002;
}
public static final class drawable{
public static final int notification_small_icon=0x7F010000;
}
public static final class string{
public static final int app_name=0x7F040000;
}
public static final class mipmap{
public static final int app_icon=0x7F020000;
public static final int app_icon_round=0x7F020001;
}
public static final class raw{
public static final int notification_big_picture=0x7F030000;
public static final int people_cheer=0x7F030001;
}
}
