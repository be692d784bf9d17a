/*
 * Parses a Chinese financial-numeral amount back into decimal text by scanning the part before 元
 * from left to right. A digit is held in num_Buffer until its place unit (拾, 佰 or 仟) adds it into
 * num_add. 萬 and 亿 move num_add into the wan and yi totals. Only the first character between 元 and
 * 角 is read, as tenths; 分 is never read.
 */
package com.talvidor.crmv.util;

public class ChineseToArabDigit {
	public static String transChinese2Arab(String parChinese) {
		char tempChar;
		long result_yi = 0;
		long result_wan = 0;
		double result_jiao = 0.1;// 默认给一个0.1 这样，在没有角的情况下0.1就会被忽略，不影响结果

		long num_Buffer = 0;
		long num_add = 0;
		long num_mutiply = 0;
		char nextChar = '元';
		int index_BitFind = 0;
		int index_lastyi = 0;
		String jiao = null;
		// The input must contain 元. Without it, indexOf gives -1 and the substring below throws.
		index_BitFind = parChinese.indexOf('元');
		if(parChinese.contains("角")) {
			int f = parChinese.indexOf('角');
			// jiao is the text after 元 up to 角, and its first character becomes the tenths digit.
			// For example, 伍角 gives 0.5.
			jiao = parChinese.substring(index_BitFind + 1, f);
		}
		parChinese = parChinese.substring(0,index_BitFind);
		for (int index_CurrentBit = 0; index_CurrentBit < parChinese
				.length(); index_CurrentBit++) {
			tempChar = parChinese.charAt(index_CurrentBit);
			index_lastyi = parChinese.lastIndexOf('亿');
			// On the last character, nextChar keeps the previous character's value, so the test
			// against the last index decides whether that digit counts.
			if (index_CurrentBit != parChinese.length() - 1) {
				nextChar = parChinese.charAt(index_CurrentBit + 1);
			}
			switch (tempChar) {
			case '零':
				num_Buffer = 0;
				break;
			case '壹':
				num_Buffer = 1;
				// A digit is added at face value only when it ends the string or comes right
				// before 萬 or 亿, making it the units digit of its group. Otherwise it waits for 拾,
				// 佰 or 仟 to scale it.
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 1;
				break;
			case '贰':
				num_Buffer = 2;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 2;
				break;
			case '叁':
				num_Buffer = 3;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 3;
				break;
			case '肆':
				num_Buffer = 4;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 4;
				break;
			case '伍':
				num_Buffer = 5;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 5;
				break;
			case '陆':
				num_Buffer = 6;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 6;
				break;
			case '柒':
				num_Buffer = 7;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 7;
				break;
			case '捌':
				num_Buffer = 8;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 8;
				break;
			case '玖':
				num_Buffer = 9;
				if (nextChar == '萬' || nextChar == '亿'
						|| index_CurrentBit == parChinese.length() - 1)
					num_add += 9;
				break;
			case '拾':
				num_add += num_Buffer * 10;
				break;
			case '佰':
				num_add += num_Buffer * 100;
				break;
			case '仟':
				num_add += num_Buffer * 1000;
				break;
			case '萬':
				// A 萬 before the last 亿 is part of the 亿 group, so it is held in num_mutiply to be
				// scaled by 亿. A 萬 anywhere else sets result_wan.
				if (index_lastyi != -1
						&& index_CurrentBit < index_lastyi) {
					num_mutiply = (num_add) * 10000;
					num_add = 0;
				} else if (index_lastyi != -1
						&& index_CurrentBit > index_lastyi) {
					result_wan = (num_add) * 10000;
					num_add = 0;
				} else {
					result_wan = (num_add) * 10000;
					num_add = 0;
				}

				break;
			case '亿':
				// Example 叁亿伍仟萬元: 叁 adds 3, and 亿 sets result_yi to 300000000. 伍仟 adds 5000, and 萬
				// sets result_wan to 50000000, for a total of 350000000.
				num_mutiply = (num_mutiply + num_add) * 100000000;
				result_yi = num_mutiply;
				num_add = 0;
				break;
			}
		}
		if (jiao != null) {
			char c = jiao.charAt(0);

			switch (c) {
				case '零':
					num_Buffer = 0;
					result_jiao = num_Buffer * 0.1;
					break;
				case '壹':
					num_Buffer = 1;
					result_jiao = num_Buffer * 0.1;
					break;
				case '贰':
					num_Buffer = 2;
					result_jiao = num_Buffer * 0.1;
					break;
				case '叁':
					num_Buffer = 3;
					result_jiao = num_Buffer * 0.1;
					break;
				case '肆':
					num_Buffer = 4;
					result_jiao = num_Buffer * 0.1;
					break;
				case '伍':
					num_Buffer = 5;
					result_jiao = num_Buffer * 0.1;
					break;
				case '陆':
					num_Buffer = 6;
					result_jiao = num_Buffer * 0.1;
					break;
				case '柒':
					num_Buffer = 7;
					result_jiao = num_Buffer * 0.1;
					break;
				case '捌':
					num_Buffer = 8;
					result_jiao = num_Buffer * 0.1;
					break;
				case '玖':
					num_Buffer = 9;
					result_jiao = num_Buffer * 0.1;
					break;
			}
		}

		// jiao 只在原字符串含“角”时才被赋值
		if(jiao != null) {
			// Adding the tenths makes the sum a double, and rounding times 10 over 10.0 keeps one
			// decimal. String.valueOf prints values of 10000000 or more in exponent form, such as
			// 1.0E8.
			return String.valueOf(result_yi + result_wan + num_add + Math.round(result_jiao * 10) / 10.0);
		}
		else
			return String.valueOf(result_yi + result_wan + num_add);

	}

	 
}
