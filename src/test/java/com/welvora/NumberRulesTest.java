/*
 * Checks the static number helpers in Utilis, PhoneCodeArea and Chiniese against fixed inputs. The
 * helpers cover the place or carrier found for a number, cleaned and international number forms,
 * whether a number is acceptable, and pinyin built from Chinese names. The pinyin lines are
 * matched against keypad digits or typed letters. No Host setup is needed, only
 * PhoneCodeArea.init() before each test.
 */
package com.welvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvora.tool.Chiniese;
import com.welvora.tool.PhoneCodeArea;
import com.welvora.tool.Utilis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The number rules under the dialer: location lookup, number forms and pinyin matching. */
@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {
	@Before
	public void setUp() {
		// The location lookups in these tests all go through PhoneCodeArea, so it is initialised
		// before each one.
		PhoneCodeArea.init();
	}

	@Test
	public void locationOfMobilePrefixesAreaCodesAndCountries() {
		// Mobile numbers are looked up by their leading digits and give a place plus a carrier
		// name, while numbers starting with 0 are read as area codes of three or four digits (010,
		// 029, 0513) and give a place plus the landline word.
		assertEquals("北京移动", Utilis.getPhoneAddress("13800001234"));
		assertEquals("广东深圳联通", Utilis.getPhoneAddress("18607551234"));
		assertEquals("上海电信", Utilis.getPhoneAddress("17700001234"));
		assertEquals("北京固话", Utilis.getPhoneAddress("01012345678"));
		assertEquals("陕西西安固话", Utilis.getPhoneAddress("02912345678"));
		assertEquals("江苏南通固话", Utilis.getPhoneAddress("051387654321"));
		// An area code that is not known gives an empty string, not null.
		assertEquals("", Utilis.getPhoneAddress("09991234567"));
		assertEquals("中国移动客服", Utilis.getPhoneAddress("10086"));
		assertEquals("香港", Utilis.getPhoneAddress("8001"));
		// International numbers are given with a 00 or + prefix; the 0099 case shows an unknown
		// country code giving the "未知" entry rather than null.
		assertEquals("英国", PhoneCodeArea.QueryPhonCounryArea("00442071234567").cardName);
		assertEquals("美国", PhoneCodeArea.QueryPhonCounryArea("+12125551234").cardName);
		assertEquals("未知", PhoneCodeArea.QueryPhonCounryArea("0099123").cardName);
	}

	@Test
	public void numberForms() {
		// trimPhoneNumber drops separators and the +86 or 0086 prefix, so "+86 138-0000-1234"
		// becomes "13800001234".
		assertEquals("13800001234", Utilis.trimPhoneNumber("+86 138-0000-1234"));
		// Other countries keep their code, written with 00 in place of +.
		assertEquals("00442071234567", Utilis.trimPhoneNumber("+44 20 7123 4567"));
		assertEquals("13800001234", Utilis.trimPhoneNumber("0086(138)00001234"));
		// A leading 12593 in front of a mobile number is removed, and so is a single leading 0.
		assertEquals("13800001234", Utilis.trimPhoneNumber("1259313800001234"));
		assertEquals("13800001234", Utilis.trimPhoneNumber("013800001234"));

		// regulatePhoneNumber puts 0086 in front of domestic numbers, dropping the trunk 0 of an
		// area code: "010-12345678" becomes "00861012345678".
		assertEquals("008613800001234", Utilis.regulatePhoneNumber("13800001234"));
		assertEquals("00861012345678", Utilis.regulatePhoneNumber("010-12345678"));
		assertEquals("008613800001234", Utilis.regulatePhoneNumber("+86 138 0000 1234"));
		assertEquals("00442071234567", Utilis.regulatePhoneNumber("0000442071234567"));
		assertEquals("8001", Utilis.regulatePhoneNumber("8001"));
		// Input that has letters in it, or is as short as "123", gives "" rather than null.
		assertEquals("", Utilis.regulatePhoneNumber("12a45678"));
		assertEquals("", Utilis.regulatePhoneNumber("123"));

		assertTrue(Utilis.isCorrectPhoneNumber("13800001234"));
		// A 12 prefix is rejected while 13 passes, and a local number with too few digits after
		// its area code fails as well.
		assertFalse(Utilis.isCorrectPhoneNumber("12800001234"));
		assertTrue(Utilis.isCorrectPhoneNumber("4008001234"));
		assertTrue(Utilis.isCorrectPhoneNumber("+442071234567"));
		assertTrue(Utilis.isCorrectPhoneNumber("8002"));
		assertFalse(Utilis.isCorrectPhoneNumber("12345"));
		assertFalse(Utilis.isCorrectPhoneNumber("0755-1234"));
	}

	@Test
	public void pinyinMatchesKeypadDigitsAndLetters() throws Exception {
		Chiniese py = new Chiniese();
		// Each character gives its pinyin in upper case, joined by the separator; an empty name
		// gives "#".
		assertEquals("ZHANG\nSAN\nFENG", py.getTotalWords("张三丰", "\n"));
		assertEquals("LV", py.getTotalWords("吕", "\n"));
		assertEquals("#", py.getTotalWords("", "\n"));

		// getNumberToCharArray turns each keypad digit into the list of its letter codes, here 9
		// to W–Z and 7 to P–S.
		Object[] initials = Utilis.getPinyOnLetterIndex("ZHANG\nSAN", Utilis.getNumberToCharArray("97"));
		assertEquals(0, initials[0]);
		// Z starts syllable 0 and S starts syllable 1, so both syllables are listed as matched.
		assertEquals("[0, 1]", initials[1].toString());
		Object[] spelled = Utilis.getPinyOnLetterIndex("ZHANG\nSAN", Utilis.getStringToCharArray("zhangs"));
		// Letters typed in full also match across syllables: "zhang" covers the first one and "s"
		// starts the second.
		assertEquals("[0, 1]", spelled[1].toString());
		Object[] leading = Utilis.getPinyOnLetterIndex("ZHANG\nSAN\nFENG", Utilis.getNumberToCharArray("9"));
		assertEquals(1, leading[0]);
		// The letters on key 2 start no syllable, and a non-digit key makes the whole key array
		// null.
		assertNull(Utilis.getPinyOnLetterIndex("ZHANG\nSAN", Utilis.getNumberToCharArray("2")));
		assertNull(Utilis.getNumberToCharArray("9a"));
		ArrayList<ArrayList<Integer>> seven = Utilis.getNumberToCharArray("7");
		assertArrayEquals(new Object[] { (int) 'P', (int) 'Q', (int) 'R', (int) 'S' }, seven.get(0).toArray());
	}
}
