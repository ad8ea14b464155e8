/*
 * Turns numeric code fields into Chinese display strings. decodeSex handles the sex code and
 * decodeNation the ethnic code. Each uses one switch with a fallback string for codes it does not
 * list, so neither method returns null. Both are static and keep no state.
 */
package com.zentatro.idcardlibrary.parse;

/**
 * 
 * USB二代证的解析
 *
 */
public class DecodeInfo {

	/**
	 * Only 1 and 2 are matched; every other value, including 0 and negatives, falls through to
	 * "未知".
	 */
	public static String decodeSex(int sexCode) {
		switch (sexCode) {
		case 1:
			return "男";
		case 2:
			return "女";
		}
		return "未知";
	}

	// 解析民族
	public static String decodeNation(int nationCode) {
		// This initial value is always overwritten, because the switch has a default branch.
		String nation = "";

		switch (nationCode) {
		case 1:
			nation = "汉";
			break;
		case 2:
			nation = "蒙古";
			break;
		case 3:
			nation = "回";
			break;
		case 4:
			nation = "藏";
			break;
		case 5:
			nation = "维吾尔";
			break;
		case 6:
			nation = "苗";
			break;
		case 7:
			nation = "彝";
			break;
		case 8:
			nation = "壮";
			break;
		case 9:
			nation = "布依";
			break;
		case 10:
			nation = "朝鲜";
			break;
		case 11:
			nation = "满";
			break;
		case 12:
			nation = "侗";
			break;
		case 13:
			nation = "瑶";
			break;
		case 14:
			nation = "白";
			break;
		case 15:
			nation = "土家";
			break;
		case 16:
			nation = "哈尼";
			break;
		case 17:
			nation = "哈萨克";
			break;
		case 18:
			nation = "傣";
			break;
		case 19:
			nation = "黎";
			break;
		case 20:
			nation = "傈僳";
			break;
		case 21:
			nation = "佤";
			break;
		case 22:
			nation = "畲";
			break;
		case 23:
			nation = "高山";
			break;
		case 24:
			nation = "拉祜";
			break;
		case 25:
			nation = "水";
			break;
		case 26:
			nation = "东乡";
			break;
		// From 27 on, the labels are written in hex: 0x1B is 27 and 0x30 is 48. The codes still
		// run on consecutively.
		case 0x1B:
			nation = "纳西";
			break;
		case 0x1C:
			nation = "景颇";
			break;
		case 0x1D:
			nation = "柯尔克孜";
			break;
		case 0x1E:
			nation = "土";
			break;
		case 0x1F:
			nation = "达斡尔";
			break;
		case 0x20:
			nation = "仫佬";
			break;
		case 0x21:
			nation = "羌";
			break;
		case 0x22:
			nation = "布朗";
			break;
		case 0x23:
			nation = "撒拉";
			break;
		case 0x24:
			nation = "毛南";
			break;
		case 0x25:
			nation = "仡佬";
			break;
		case 0x26:
			nation = "锡伯";
			break;
		case 0x27:
			nation = "阿昌";
			break;
		case 0x28:
			nation = "普米";
			break;
		case 0x29:
			nation = "塔吉克";
			break;
		case 42:
			nation = "怒";
			break;
		case 0x2B:
			nation = "乌孜别克";
			break;
		case 0x2C:
			nation = "俄罗斯";
			break;
		case 0x2D:
			nation = "鄂温克";
			break;
		case 0x2E:
			nation = "德昂";
			break;
		case 0x2F:
			nation = "保安";
			break;
		case 0x30:
			nation = "裕固";
			break;
		// Char literals are compared by their code values, so '1' is 49, '3' is 51, '4' is 52, '7'
		// is 55 and '8' is 56. Together with 50 and 54, this section covers 49 through 56 without
		// gaps.
		case '1':
			nation = "京";
			break;
		case 50:
			nation = "塔塔尔";
			break;
		case '3':
			nation = "独龙";
			break;
		case '4':
			nation = "鄂伦春";
			break;
		case 0x35:
			nation = "赫哲";
			break;
		case 54:
			nation = "门巴";
			break;
		case '7':
			nation = "珞巴";
			break;
		case '8':
			nation = "基诺";
			break;

		// 0x61 is 97 and 0x62 is 98, so the codes 57 through 96 are not listed and reach the
		// default.
		case 0x61:
			nation = "其他";
			break;

		case 0x62:
			nation = "外国血统中国籍人士";
			break;

		// Any unlisted code, such as 0, a negative value or 57, gets this message string.
		default:
			nation = "不认识参数！请联系我们！";
			break;
		}

		return nation;
	}

}
