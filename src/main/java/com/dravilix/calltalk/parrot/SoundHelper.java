/*
 * Maps decimal digits to raw audio resources, either for a whole phone number or for a single
 * digit.
 */
package com.dravilix.calltalk.parrot;

import android.text.TextUtils;

import java.util.ArrayList;

public class SoundHelper {

	public static ArrayList<Integer> getPhoneNumberResource(String number)
	{
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		int resid = 0;
		for(int i=0; i<number.length(); i++)
		{
			// Characters that are not digits, such as + or -, are skipped, so "+1-2" yields
			// resources for 1 and 2 only.
			if(TextUtils.isDigitsOnly(number.charAt(i)+"") == true)
			{
				Integer no = Integer.parseInt(number.charAt(i)+"");
				
				switch(no)
				{
				case 0:
					resid = R.raw.zero;
					break;
				case 1:
					resid = R.raw.one;
					break;
				case 2:
					resid = R.raw.two;
					break;
				case 3:
					resid = R.raw.three;
					break;
				case 4:
					resid = R.raw.four;
					break;
				case 5:
					resid = R.raw.five;
					break;
				case 6:
					resid = R.raw.six;
					break;
				case 7:
					resid = R.raw.seven;
					break;
				case 8:
					resid = R.raw.eight;
					break;
				case 9:
					resid = R.raw.nine;
					break;
				}	
								
				// Adds one entry per digit, in the order the digits appear in the number.
				numbers.add(resid);					
			}
		}
		
		return numbers;
	}
	
	public static int getResForNumber(int no)
	{
		// Any value outside 0 to 9 matches no case and returns 0.
		int resid = 0;
		switch(no)
		{
		case 0:
			resid = R.raw.zero;
			break;
		case 1:
			resid = R.raw.one;
			break;
		case 2:
			resid = R.raw.two;
			break;
		case 3:
			resid = R.raw.three;
			break;
		case 4:
			resid = R.raw.four;
			break;
		case 5:
			resid = R.raw.five;
			break;
		case 6:
			resid = R.raw.six;
			break;
		case 7:
			resid = R.raw.seven;
			break;
		case 8:
			resid = R.raw.eight;
			break;
		case 9:
			resid = R.raw.nine;
			break;
		}
		return resid;
	}
}
