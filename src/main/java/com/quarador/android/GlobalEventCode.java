/*
 * Lists the negative integer codes for framework-wide events, such as app finish, activity
 * lifecycle callbacks, network and menu changes, push, login, calls, orientation, memory trimming
 * and web page loading.
 */
package com.quarador.android;

public class GlobalEventCode{
	
	/**
	 * Codes run from -1 down to -41 with -9 unused; a new code needs a value not listed here,
	 * because two constants with the same value cannot be told apart.
	 */
	public static final int  AppFinish          		= -1; 
	/**
	 * The deprecated constants still keep their values, so -2, -3 and -4 remain taken.
	 */
	@Deprecated
	public static final int   Message                   = -2; /* don't use */
	@Deprecated
	public static final int   Camera                    = -3; /* don't use */
	@Deprecated
	public static final int   Eben_Pdf	    = -4;
	public static final int   ChooserFile               = -5;
	/**
	 * ZxingRequest and ZxingResult are separate, adjacent codes: -6 and -7.
	 */
	public static final int   ZxingRequest              = -6;
	public static final int   ZxingResult               = -7;
	public static final int   ModuleControl             = -8;
	/**
	 * The numbering skips from -8 to -10 here.
	 */
	public static final int   FormClose                 = -10;
	public static final int   ChildFormClose            = -11;
	public static final int   NetChange                 = -12;
	public static final int   MenuBadgeChange           = -13;
	public static final int   ModuleInstallBadgeChange  = -14;
	public static final int   HeadIconChange            = -15;
	public static final int   Refresh                   = -16;
	public static final int   MediaStop                 = -17;
	public static final int   MenuSelectedChange        = -18;
	public static final int   OnMenuChanged             = -19;
	public static final int   OnSessionTimeOut          = -20;
	public static final int   Push                      = -21;
	/**
	 * These four codes run from -22 to -25 in the order of the activity lifecycle callbacks they
	 * are named after.
	 */
	public static final int   OnStart                   = -22;
	public static final int   OnResume                  = -23;
	public static final int   OnPause                   = -24;
	public static final int   OnStop                    = -25;
	public static final int   OnLogin                   = -26;
	public static final int   OnActivityResult          = -27;
	public static final int   OnStatusBarChange         = -28;
	public static final int   OnPlayerStatusChange      = -29;
	public static final int   Load                      = -30;
	public static final int   OnPushToken 				= -31; /* 返回推送任务的 token */
	public static final int   MoveWindow                = -32;
	public static final int   InitFinish                = -33;
	/**
	 * AICall, TelCall, SmsCall and IMCall run from -34 to -37; AsrCall, at -39, is not next to
	 * them.
	 */
	public static final int   AICall                    = -34;
	public static final int   TelCall                   = -35;
	public static final int   SmsCall                   = -36;
	public static final int   IMCall                    = -37;
	public static final int   Orientation               = -38;
	public static final int   AsrCall                   = -39;  
	public static final int   OnTrimMemory              = -40;
	public static final int   OnWebLoad                 = -41;  //页面加载完成
}
