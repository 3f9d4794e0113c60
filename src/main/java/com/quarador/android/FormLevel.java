/*
 * Defines the integer levels 100 to 107 for system-level forms; they are public static but not
 * final, so any code can reassign them at runtime.
 */
package com.quarador.android;

/*
	分出form的等级
 */
public class FormLevel {
	
	//系统级里面最低等级的界面
	public static int SimplePlayerForm = 100;
	//系统级里面第二种等级的界面
	public static int ConfirmForm = 101;
	//系统级里面第三种等级的界面
	public static int TaskForm = 102;
	//系统级里面第四种等级的界面
	public static int AIForm = 103;
	//系统级里面第五种等级的界面
	public static int PhoneForm = 104;
	//系统级里面第六种等级的界面
	public static int LoadForm  = 105;
	//系统级里面第七种等级的界面
	public static int AsrForm = 106;
	public static int AsrSearchForm = 107;//优先级在AsrForm之上
}
