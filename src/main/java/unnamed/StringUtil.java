package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 字符串处理类.
 */
public final class StringUtil {
  /**
   * 将原字符串中的某字符串替换为特定字符串.
   * @param regex 被替换的字符串
   * @param replacement 替换的字符串
   * @param source 原字符串
   * @return 替换后的字符串
   */
  public final static String replaceAll(String regex, String replacement, String source) {
    if (source == null || regex == null || replacement== null) return null;
    StringBuffer buf = new StringBuffer();
    int i = 0;
    // Replaces literal substrings, not regular expressions; an empty search string matches at 0
    // forever and never ends.
    while ( (i = source.indexOf(regex) ) != -1) {
      buf.append(source.substring(0, i) + replacement);
      source = source.substring(i + regex.length());
    }
    buf.append(source);
    return buf.toString();
  }
  
  /**
   * Splits text into lines no wider than width pixels, breaking on '\n' or at the character that
   * overflows; each line is trimmed.
   */
  public static String[] wrapText(String text, int width, Font font) {
		boolean findResult = false;
		Vector vstr = new Vector();
		int w = 0;
		int k = text.length();
		int startX = 0;
		int lastReturn = 0;
		for (int i = 0; i < k; i++) {
			if (text.charAt(i) == '\n' ) {
				findResult = true;
			}else{
				w += font.charWidth(text.charAt(i));
			}
			if (w > width || findResult) {
				if (findResult) {
					// A leading newline is skipped rather than producing an empty first line.
					if (i == 0) {
						w = 0;
						findResult = false;
						continue;
					}
				}
				lastReturn = i;
				vstr.addElement(text.substring(startX, lastReturn).trim());
				findResult = false;
				startX = i;
				// The overflowing character starts the next line, so its width seeds the new
				// count; a newline is not drawn and adds nothing.
				w = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
			}
		}

		vstr.addElement(text.substring(startX).trim());
		String[] out = new String[vstr.size()];

		for (int i = 0; i < out.length; i++) {
			out[i] = vstr.elementAt(i).toString();
		}
		return out;
	}
}
