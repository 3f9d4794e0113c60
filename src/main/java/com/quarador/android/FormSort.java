/*
 * Orders forms by ascending getLevel, then by ascending getShowTime within the same level; equal
 * show times, or a null argument, compare as 0.
 */
package com.quarador.android;

import java.util.Comparator;

public class FormSort implements Comparator<Form>{
	
	@Override
	public int compare(Form object1, Form object2) {
		if ((object1 != null) && (object2 != null)){
			if (object1.getLevel() == object2.getLevel()){
				if (object1.getShowTime() < object2.getShowTime()){
					return -1;
				}
				else if (object1.getShowTime() > object2.getShowTime()){
					return 1;
				}
			}
			else{
				if (object1.getLevel() <= object2.getLevel()){
					return -1;
				}
				else{
					return 1;
				}
			}
		}
		return 0;
	}

}
