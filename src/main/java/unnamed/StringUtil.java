package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 字符串处理类.
 */
public final class StringUtil {
  /**
   * 将原字符串中的某字符串替换为特定字符串.
   * @param search 被替换的字符串
   * @param replacement 替换的字符串
   * @param source 原字符串
   * @return 替换后的字符串
   */
  public final static String replaceAll(String search, String replacement, String source) {
    if (source == null || search == null || replacement== null) return null;
    StringBuffer buf = new StringBuffer();
    int i = 0;
    // Replaces literal substrings, not regular expressions; an empty search string matches at 0
    // forever and never ends.
    while ( (i = source.indexOf(search) ) != -1) {
      buf.append(source.substring(0, i) + replacement);
      source = source.substring(i + search.length());
    }
    buf.append(source);
    return buf.toString();
  }
  
  /**
   * Splits text into lines no wider than width pixels, breaking on '\n' or at the character that
   * overflows; each line is trimmed.
   */
  public static String[] wrapText(String text, int width, Font font) {
		boolean atNewline = false;
		Vector lines = new Vector();
		int lineWidth = 0;
		int length = text.length();
		int lineStart = 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '\n' ) {
				atNewline = true;
			}else{
				lineWidth += font.charWidth(text.charAt(i));
			}
			if (lineWidth > width || atNewline) {
				if (atNewline) {
					// A leading newline is skipped rather than producing an empty first line.
					if (i == 0) {
						lineWidth = 0;
						atNewline = false;
						continue;
					}
				}
				lines.addElement(text.substring(lineStart, i).trim());
				atNewline = false;
				lineStart = i;
				// The overflowing character starts the next line, so its width seeds the new
				// count; a newline is not drawn and adds nothing.
				lineWidth = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
			}
		}

		lines.addElement(text.substring(lineStart).trim());
		String[] out = new String[lines.size()];

		for (int i = 0; i < out.length; i++) {
			out[i] = lines.elementAt(i).toString();
		}
		return out;
	}
}
