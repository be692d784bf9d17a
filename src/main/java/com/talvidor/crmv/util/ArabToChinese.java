/*
 * Converts a double amount into Chinese financial numerals with 元, 角 and 分 units. Digits and their
 * place units are pushed onto a stack starting from the lowest digit, then popped highest-first
 * into a string whose runs of zeros are collapsed by regex. The shared stack field must be empty
 * at the start of each conversion, and popToString drains it.
 */
package com.talvidor.crmv.util;

import java.math.BigDecimal;
import java.util.Stack;

public class ArabToChinese {
	public Stack<String> stack = new Stack<String>();

	// 数字压桟
	public void pushToStack(Stack<String> parStack, char parChar) {
		switch (parChar) {
		case '0':
			parStack.push("零");
			break;
		case '1':
			parStack.push("壹");
			break;
		case '2':
			parStack.push("贰");
			break;
		case '3':
			parStack.push("叁");
			break;
		case '4':
			parStack.push("肆");
			break;
		case '5':
			parStack.push("伍");
			break;
		case '6':
			parStack.push("陆");
			break;
		case '7':
			parStack.push("柒");
			break;
		case '8':
			parStack.push("捌");
			break;
		case '9':
			parStack.push("玖");
			break;
		}
	}

	// 处理4位并压桟
	public void pushToStack_(Stack<String> parStack, String parString) {
		int stackcount = 0;
		int counter = 0;
		int tenthousand = 5;
		int hundredmillion = 9;
		int ten = 1;

		// Walking from the last digit, each place unit is pushed before its digit so that popping
		// puts it after. For example, '305' pushes 伍, 拾, 零, 佰, 叁 and pops as 叁佰零拾伍, which
		// popToString turns into 叁佰零伍.
		for (int i = parString.length() - 1; i >= 0; i--) {
			char tempChar = parString.charAt(i);
			counter++;

			stackcount++;
			if (stackcount == 2)
				parStack.push("拾");
			else if (stackcount == 3)
				parStack.push("佰");
			else if (stackcount == 4) {
				parStack.push("仟");
				stackcount = 0;
			}

			// 萬 is pushed at the 5th, 13th and 21st digits and 亿 at the 9th and 17th, so the 13th
			// digit gets only 萬.
			if (counter == tenthousand) {
				parStack.push("萬");
				tenthousand += 8;
			}
			if (counter == hundredmillion) {
				parStack.push("亿");
				hundredmillion += 8;
			}

			// A zero at counter 1 is dropped, and ten then moves 4 places up. A zero at 5, 9 and
			// so on is dropped only while every earlier such zero was dropped, so '100000' drops
			// its 1st and 5th digits.
			if (counter == ten) {
				if (tempChar == '0')
					ten += 4;
				else
					pushToStack(parStack, tempChar);
			} else
				pushToStack(parStack, tempChar);

		}
	}

	// 出桟
	public String popToString(Stack<String> parStack) {
		StringBuffer buf = new StringBuffer();
		while (!parStack.empty()) {
			buf.append(parStack.pop());
		}
		String temp = buf.toString();
		// Zero place units are first merged into runs of 零, then collapsed to a single 零, and only
		// after that is a 零 before 萬 or 亿 removed. For example, 零仟零佰萬 becomes 零零萬, then 零萬, then
		// 萬.
		temp = temp.replaceAll("零仟", "零");
		temp = temp.replaceAll("零佰", "零");
		temp = temp.replaceAll("零拾", "零");
		temp = temp.replaceAll("[零]+", "零");

		temp = temp.replaceAll("零萬", "萬");
		temp = temp.replaceAll("零亿", "亿");
		temp = temp.replace("零角", "");
		temp = temp.replace("零分", "");
		return temp;
	}

	// 数字转中文
	public static String transArab2Chinese(double parArab) {
		ArabToChinese _trans = new ArabToChinese();
		// The double is converted through its string form and printed without exponent notation.
		// For example, 1.0E7 becomes '10000000' with no point and takes the else branch.
		String strArab = new BigDecimal(String.valueOf(parArab)).toPlainString();
		String strChinese = "";
		if (strArab.equals("0.0"))
			strChinese = "";
		else {
			int index = strArab.indexOf('.');
			if (index != -1) {
				String small = strArab.substring(index + 1);
				String big = strArab.substring(0, index);
				_trans.pushToStack_(_trans.stack, big);
				strChinese = _trans.popToString(_trans.stack) + "元";
				// One decimal digit is padded so that charAt(1) exists, and only the first two
				// decimals are read. For 12.5, small is '50', which pushes 分 零 角 伍, pops as 伍角零分,
				// and ends as 伍角.
				if (small.length() == 1) {
					small += "0";
				}
				int forcount = 0;
				char tempChar;
				int i = 1;
				for (; i >= 0; i--) {
					tempChar = small.charAt(i);
					forcount++;

					if (forcount == 1)
						_trans.stack.push("分");
					if (forcount == 2)
						_trans.stack.push("角");
					_trans.pushToStack(_trans.stack, tempChar);

				}

				strChinese += _trans.popToString(_trans.stack);

				// An integer part of 0 pushes nothing, so 0.5 gives 元伍角. This replace removes a
				// trailing 零 left before 元, as in 壹拾萬零元.
				strChinese = strChinese.replace("零元", "元");

			} else {
				_trans.pushToStack_(_trans.stack, strArab);
				strChinese = _trans.popToString(_trans.stack) + "元";
				strChinese = strChinese.replace("零元", "元");
			}

		}
		return strChinese;
	}

}
