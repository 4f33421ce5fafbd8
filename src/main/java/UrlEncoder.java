/**
 * application/x-www-form-urlencoded encoding for the registration body (CLDC has no java.net.URLEncoder):
 * letters, digits and "-_.*" stay, a space becomes '+', every other byte of the UTF-8 form becomes %XX.
 */
public final class UrlEncoder{
	private static final String HEX = "0123456789ABCDEF";

	public static String encode(String s){
		byte[] bytes = null;
		try{ bytes = s.getBytes("UTF-8"); }
		catch(Exception e){ bytes = s.getBytes(); }
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<bytes.length;i++){
			// Masking keeps b in 0..255, so b >> 4 indexes HEX: 'é' is the bytes 0xC3 0xA9 and
			// encodes as %C3%A9.
			int b = bytes[i] & 0xff;
			if( ((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z')) || ((b >= '0') && (b <= '9')) || ("-_.*".indexOf(b) != -1) ) sb.append((char)b);
			else if( b == ' ' ) sb.append('+');
			else sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
		return sb.toString();
	}
}
