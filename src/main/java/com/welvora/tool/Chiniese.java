package com.welvora.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of a name for the search table: one upper-case syllable per character, so that the
 * index of a syllable is the position of its character in the name.
 */
public class Chiniese {

	private HanyuPinyinOutputFormat m_format = new HanyuPinyinOutputFormat();

	public Chiniese() {
		m_format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		m_format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		m_format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * "张三" gives "ZHANG\nSAN" with separator "\n"; a character that has no pinyin stands for
	 * itself, upper-cased ("Bob" gives "B\nO\nB"). An empty name gives "#".
	 */
	public String getTotalWords(String name, String separator) throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, m_format);
			if (i > 0) {
				sb.append(separator);
			}
			// 多音字取第一个读音
			sb.append((py != null && py.length > 0) ? py[0] : String.valueOf(c).toUpperCase());
		}
		return (sb.length() == 0) ? "#" : sb.toString();
	}
}
