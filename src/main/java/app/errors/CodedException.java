/*
 * An exception that carries an integer error code and an optional cause, and builds its message
 * text on demand from that code. getMessage switches on the code. For codes from -5700 to -5737
 * and some in the -4501 to -4534 range it returns one helper's text. For the other codes in that
 * range it joins a helper's prefix, a decimal literal and a shared ending. Each helper rebuilds
 * its text at call time by applying fixed arithmetic (XOR, addition, subtraction, 8-bit rotation)
 * to every entry of an int table and decoding the bytes as a String. Nothing is cached, so every
 * getMessage call redoes that work. Codes with no case get a fixed prefix followed by the code
 * itself.
 */
package app.errors;

/**
 * No serialVersionUID is declared, so Java serialization uses a computed default identifier; the
 * annotation only silences the compiler warning about that.
 */
@SuppressWarnings("serial")
public class CodedException extends Exception {
	/**
	 * Fixed for the object's life. It is the only input getMessage uses to choose its text.
	 */
	private final int errorCode;

	/**
	 * This field is kept apart from Throwable's own cause slot and is read back by the overridden
	 * getCause. It is assigned only by the two-argument constructor, so it stays null otherwise.
	 */
	private Throwable cause;

	/**
	 * Leaves the cause field null, so getCause returns null for exceptions built this way.
	 */
	public CodedException(int code) {
		super();
		this.errorCode = code;
	}
	
	// Each helper below rebuilds a piece of message text from its encoded values.
	static String prefix4502() {
		 // Each output byte is the table entry XORed with its index. XOR with the same index
		 // undoes itself, so a new table for changed text is made with the same operation. The
		 // result is the start of the -4502 message, which getMessage follows with "512" and
		 // suffix4502().
		 byte[] arr =new byte[41];
		 int[] xors={65, 98, 118, 106, 114, 100, 114, 110, 103, 103, 42, 123, 109, 126, 125, 120, 127, 99, 118, 51, 96, 122, 121, 55, 116, 118, 116, 124, 50, 61, 82, 118, 77, 72, 86, 70, 64, 5, 82, 72, 8};
		 // The array size, this loop bound and the table length are kept equal in every helper; a
		 // table shorter than the bound would throw ArrayIndexOutOfBoundsException.
		 for(int i=0;i<41;i++){
			 arr[i]=(byte)(xors[i]^i); 
		 }
		 // The String constructor decodes the bytes with the platform default charset, so any byte
		 // above 127 is read according to that charset.
		 String r=new String(arr);
		 return r;
	 }
	/**
	 * Per entry: add the index, XOR the index, rotate the low byte right by 3, then add 139. The
	 * (byte) cast keeps only the low 8 bits, so a sum above 255 wraps. The text is returned for
	 * code -5730.
	 */
	static String message5730() {
		byte[] arr =new byte[45];
		int[] xors={22, 179, 197, 172, 238, 21, 186, 25, 47, 45, 210, 194, 55, 148, 194, 25, 31, 245, 146, 73, 245, 164, 205, 65, 156, 245, 51, 65, 55, 148, 130, 170, 108, 174, 210, 41, 110, 198, 202, 186, 182, 21, 114, 249, 5};
		for(int i=0;i<45;i++){
			int tmp=xors[i]+i;
			tmp=tmp^i;
			// ((tmp & 0xff) >> 3 | tmp << 5) & 0xff rotates the low byte right by 3 bits. For
			// example, 0x0F >> 3 is 0x01 and 0x0F << 5 is 0x1E0; ORed together and masked, that
			// gives 0xE1.
			arr[i]=(byte)((((tmp&0xff)>>3 | tmp<<5)&0xff)+139);
		 }
		String r=new String(arr);
		return r;
	}
	/**
	 * Adds 188, XORs with 0x39 and adds 65. No step uses the index, so equal table entries always
	 * give equal bytes. This is the -4503 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4503() {
		byte[] arr =new byte[32];
		int[] xors={127, 130, 111, 42, 87, 97, 69, 42, 88, 81, 86, 86, 42, 91, 76, 42, 97, 89, 90, 78, 69, 24, 42, 121, 81, 79, 78, 42, 92, 97, 42, 93};
		for(int i=0;i<32;i++){
			int tmp=xors[i]+188;
			tmp=tmp^0x39;
			arr[i]=(byte)(tmp+65);
		}
		String r=new String(arr);
		return r;
	}
	/**
	 * XOR index, add index, XOR index. These steps do not cancel, because addition carries between
	 * bits: with value 1 and index 1, 1^1 is 0, plus 1 is 1, and 1^1 is 0, not the 1 that went in.
	 * The text is used for -5729.
	 */
	static String message5729() {
		byte[] arr =new byte[51];
		int[] xors={77, 62, 61, 35, 109, 99, 89, 102, 122, 123, 111, 86, 96, 45, 90, 84, 126, 116, 70, 123, 50, 53, 82, 76, 70, 124, 78, 67, 60, 78, 83, 82, 20, 193, 60, 0, 196, 203, 202, 199, 11, 49, 11, 5, 13, 12, 2, 52, 34, 32, 216};
		for(int i=0;i<51;i++){
			int tmp=xors[i]^i;
			tmp=tmp+i;
			tmp=tmp^i;
			arr[i]=(byte)tmp;
		}
		String r=new String(arr);
		return r;
	}
	/**
	 * Subtracts the index from each entry. The result is the ending that only the -4502 case
	 * appends after "512".
	 */
	static String suffix4502() {
		byte[] arr =new byte[12];
		int[] xors={32, 100, 106, 100, 118, 102, 105, 123, 109, 123, 125, 57};
		for(int i=0;i<12;i++){
			arr[i]=(byte)(xors[i]-i);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * XORs each entry with the constant 209, independent of position. The text is returned for
	 * -5728.
	 */
	static String message5728() {
		byte[] arr =new byte[18];
		int[] xors={156, 144, 146, 241, 191, 164, 189, 189, 241, 190, 163, 241, 180, 188, 161, 165, 168, 255};
		for(int i=0;i<18;i++){
			arr[i]=(byte)(xors[i]^209);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 202 and then XORs with the index. At 109 entries this is the longest table in the
	 * class. The text is used for -4524.
	 */
	static String message4524() {
		byte[] arr =new byte[109];
		int[] xors={123, 169, 166, 162, 172, 91, 167, 165, 151, 155, 165, 97, 165, 155, 161, 162, 177, 174, 178, 170, 106, 151, 180, 168, 110, 173, 171, 171, 181, 174, 90, 117, 138, 127, 125, 57, 118, 118, 123, 139, 135, 143, 148, 132, 126, 67, 118, 118, 148, 136, 141, 73, 147, 124, 76, 143, 141, 131, 80, 148, 131, 126, 149, 137, 150, 107, 99, 153, 102, 99, 89, 157, 92, 92, 90, 94, 95, 163, 111, 93, 111, 104, 112, 169, 115, 92, 172, 93, 96, 108, 98, 104, 110, 110, 112, 181, 63, 69, 120, 73, 59, 77, 61, 64, 67, 83, 69, 79, 120};
		for(int i=0;i<109;i++){
			int tmp=xors[i]+202;
			tmp=tmp^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 156, XORs 28, adds 165 and XORs the index. The intermediate sums pass 255 without
	 * masking, which does not change the result: addition and XOR never carry from high bits into
	 * the low 8 bits that the cast keeps. The text is used for -5737.
	 */
	static String message5737() {
		byte[] arr =new byte[24];
		int[] xors={24, 235, 228, 198, 53, 11, 55, 57, 57, 11, 60, 61, 51, 7, 4, 4, 251, 50, 54, 45, 51, 59, 53, 236};
		for(int i=0;i<24;i++){
			int tmp=xors[i]+156;
			tmp=tmp^28;
			tmp=tmp+165;
			tmp=tmp^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adding and then subtracting the index cancels out, so the bytes are the table values
	 * themselves. The text is used for -4528.
	 */
	static String message4528() {
		byte[] arr =new byte[33];
		int[] xors={84, 104, 101, 32, 99, 104, 101, 99, 107, 115, 117, 109, 32, 99, 97, 110, 110, 111, 116, 32, 98, 101, 32, 118, 97, 108, 105, 100, 97, 116, 101, 100, 46};
		for(int i=0;i<33;i++){
			int tmp=xors[i]+i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	

	/**
	 * The net change is +61 minus the index (27 - i + 34). The text is returned for -5736.
	 */
	static String message5736() {
		byte[] arr =new byte[28];
		int[] xors={16, 41, 56, 57, 40, 47, 46, 234, 65, 49, 63, 55, 53, 57, 52, 51, 71, 61, 68, 68, 247, 62, 58, 67, 71, 65, 65, 12};
		for(int i=0;i<28;i++){
			int tmp=xors[i]+27;
			tmp=tmp-i;
			tmp=tmp+34;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts the index twice and 47 once, so entry i changes by -(47 + 2i). This is the -4515
	 * prefix, followed by "8" and unitSuffix().
	 */
	static String prefix4515() {
		byte[] arr =new byte[38];
		int[] xors={114, 157, 156, 154, 165, 173, 91, 171, 174, 175, 166, 170, 103, 183, 192, 185, 187, 113, 194, 199, 119, 190, 200, 205, 211, 218, 145, 133, 180, 222, 222, 225, 143, 211, 216, 149, 216, 153};
		for(int i=0;i<38;i++){
			int tmp=xors[i]-i;
			tmp=tmp-47;
			tmp=tmp-i;
			// A negative intermediate is harmless: the (byte) cast keeps the two's-complement low
			// byte, so -1 becomes 0xFF.
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtracts the index and then 102. The text is returned for -5706.
	 */
	static String message5706() {
		byte[] arr =new byte[23];
		int[] xors={182, 200, 219, 220, 225, 218, 222, 209, 142, 221, 229, 221, 222, 147, 227, 231, 150, 220, 229, 233, 238, 244, 170};
		for(int i=0;i<23;i++){
			int tmp=xors[i]-i;
			tmp=tmp-102;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtracts the index only. This is the -4506 prefix, followed by "64" and unitSuffix().
	 */
	static String prefix4506() {
		byte[] arr =new byte[44];
		int[] xors={67, 109, 107, 104, 114, 121, 38, 119, 122, 114, 128, 108, 128, 114, 46, 122, 117, 138, 50, 129, 137, 129, 130, 55, 135, 139, 58, 128, 137, 141, 146, 152, 78, 65, 111, 152, 151, 153, 70, 137, 141, 73, 139, 75};
		for(int i=0;i<44;i++){
			int tmp=xors[i]-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 57 and then rotates the low byte right by 1 bit. The text is returned for -5707.
	 */
	static String message5707() {
		byte[] arr =new byte[71];
		int[] xors={103, 137, 173, 173, 181, 165, 171, 143, 7, 175, 165, 165, 7, 159, 165, 163, 149, 7, 165, 171, 7, 175, 165, 165, 7, 173, 151, 165, 171, 175, 35, 7, 95, 153, 161, 153, 175, 145, 143, 7, 175, 165, 7, 139, 145, 175, 181, 145, 145, 163, 7, 55, 7, 137, 163, 143, 7, 51, 47, 7, 141, 151, 137, 171, 137, 141, 175, 145, 171, 173, 35};
		for(int i=0;i<71;i++){
			int tmp=xors[i]+57;
			// (tmp & 0xff) >> 1 | tmp << 7, masked on the next line, moves bit 0 to bit 7 and
			// shifts the other bits down by one.
			tmp=(tmp&0xff)>>1 | tmp<<7;
			arr[i]=(byte)(tmp&0xff);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * The one byte is given directly with no transform. The -4526, -4527 and -4534 cases append it
	 * after their number.
	 */
	static String messageEnd() {
		byte[] arr ={46};
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts the index and then XORs with it. The order matters, because the two steps are not
	 * inverses of each other. The text is used for -5710.
	 */
	static String message5710() {
		byte[] arr =new byte[46];
		int[] xors={83, 97, 112, 122, 40, 113, 110, 107, 111, 132, 130, 121, 123, 134, 60, 120, 143, 116, 145, 133, 116, 80, 76, 117, 132, 82, 145, 137, 139, 134, 92, 156, 101, 34, 108, 105, 128, 105, 104, 105, 115, 105, 113, 117, 108, 48};
		for(int i=0;i<46;i++){
			int tmp=xors[i]-i;
			tmp=tmp^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds the index and 74, then XORs with 125. The text is returned for -4532.
	 */
	static String message4532() {
		byte[] arr =new byte[59];
		int[] xors={238, 200, 210, 194, 182, 190, 185, 199, 199, 10, 197, 199, 179, 197, 5, 186, 174, 182, 181, 0, 180, 176, 253, 183, 174, 170, 165, 159, 237, 246, 200, 159, 164, 158, 241, 178, 170, 238, 172, 236, 163, 165, 145, 167, 163, 161, 166, 155, 150, 161, 149, 224, 144, 138, 143, 147, 145, 151, 207};
		for(int i=0;i<59;i++){
			int tmp=xors[i]+i;
			tmp=tmp+74;
			tmp=tmp^125;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds the index to each entry. The text is returned for -5709.
	 */
	static String message5709() {
		byte[] arr =new byte[52];
		int[] xors={83, 96, 106, 113, 28, 100, 104, 92, 103, 105, 104, 90, 87, 103, 18, 93, 85, 93, 85, 97, 84, 25, 10, 53, 77, 85, 77, 89, 76, 3, 79, 86, 83, 83, 254, 63, 65, 251, 13, 11, 248, 58, 62, 54, 70, 52, 53, 69, 53, 65, 65, 251};
		for(int i=0;i<52;i++){
			int tmp=xors[i]+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 73 to every entry. This is the -4512 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4512() {
		byte[] arr =new byte[42];
		int[] xors={252, 37, 26, 41, 48, 39, 43, 28, 27, 215, 37, 38, 37, 26, 28, 42, 215, 37, 44, 35, 35, 215, 38, 41, 215, 28, 36, 39, 43, 48, 229, 215, 4, 44, 42, 43, 215, 25, 28, 215, 24, 215};
		for(int i=0;i<42;i++){
			int tmp=xors[i]+73;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Rotates each entry right by 3 bits. The later -i and +i cancel, so the rotation alone sets
	 * the byte. The text is used for -5708.
	 */
	static String message5708() {
		byte[] arr =new byte[19];
		int[] xors={154, 11, 99, 163, 1, 115, 171, 99, 99, 1, 123, 147, 1, 43, 107, 131, 163, 203, 113};
		for(int i=0;i<19;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>3 | tmp<<5;
			tmp=(tmp&0xff);
			tmp=tmp-i;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts 181 and the index. Most results go below zero, and the cast turns them into their
	 * two's-complement low byte. This is the -4509 prefix, followed by "128" and unitSuffix().
	 */
	static String prefix4509() {
		byte[] arr =new byte[53];
		int[] xors={250, 36, 26, 42, 50, 42, 47, 33, 33, 222, 50, 37, 51, 56, 40, 54, 229, 54, 60, 42, 53, 51, 46, 236, 56, 51, 72, 240, 63, 71, 63, 64, 245, 69, 73, 248, 62, 71, 75, 80, 86, 12, 255, 45, 86, 85, 87, 4, 71, 75, 7, 73, 9};
		for(int i=0;i<53;i++){
			int tmp=xors[i]-181;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Swaps the two 4-bit halves of each entry, then adds 221 (wrapping in the cast). The text is
	 * returned for -5714.
	 */
	static String message5714() {
		byte[] arr =new byte[62];
		int[] xors={103, 136, 89, 153, 136, 89, 52, 136, 57, 184, 136, 9, 136, 89, 72, 248, 52, 232, 136, 201, 52, 200, 25, 104, 41, 89, 89, 136, 104, 121, 52, 152, 41, 89, 9, 72, 121, 21, 52, 198, 121, 52, 9, 137, 105, 121, 52, 88, 136, 52, 184, 136, 185, 72, 120, 136, 104, 200, 9, 72, 248, 21};
		for(int i=0;i<62;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>4 | tmp<<4;
			tmp=(tmp&0xff);
			tmp=tmp+221;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds the index to each entry. This shared ending is appended after the number by the
	 * composite cases -4503 to -4517 and -4521 to -4523.
	 */
	static String unitSuffix() {
		byte[] arr =new byte[20];
		int[] xors={32, 103, 99, 117, 93, 95, 95, 92, 97, 100, 87, 97, 20, 102, 102, 99, 89, 93, 85, 27};
		for(int i=0;i<20;i++){
			int tmp=xors[i];
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * The constants combine to +169 (254 - 85), less the index, then XOR 47 at the cast. The text
	 * is returned for -5713.
	 */
	static String message5713() {
		byte[] arr =new byte[29];
		int[] xors={211, 162, 182, 179, 165, 185, 108, 168, 190, 167, 171, 164, 173, 193, 179, 169, 118, 172, 179, 192, 122, 178, 174, 199, 189, 179, 183, 189, 116};
		for(int i=0;i<29;i++){
			int tmp=xors[i];
			tmp=tmp-85;
			tmp=tmp-i;
			tmp=tmp+254;
			arr[i]=(byte)(tmp^47);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * The three index steps net to subtracting the index once; the cast line then subtracts 104.
	 * This is the -4505 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4505() {
		byte[] arr =new byte[36];
		int[] xors={177, 215, 205, 218, 222, 223, 211, 210, 228, 145, 181, 187, 199, 149, 225, 220, 241, 153, 224, 234, 238, 234, 223, 243, 174, 161, 207, 248, 247, 249, 166, 233, 237, 169, 235, 171};
		for(int i=0;i<36;i++){
			int tmp=xors[i];
			tmp=tmp-i;
			tmp=tmp+i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp-104);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtracts the index and adds 199. The text is returned for -4530.
	 */
	static String message4530() {
		byte[] arr =new byte[65];
		int[] xors={130, 168, 158, 171, 175, 176, 164, 163, 181, 98, 182, 169, 184, 185, 176, 183, 183, 106, 182, 177, 198, 110, 187, 181, 191, 185, 199, 188, 131, 118, 160, 204, 121, 199, 208, 207, 209, 126, 193, 197, 129, 195, 131, 151, 151, 134, 207, 205, 225, 203, 207, 209, 208, 215, 220, 209, 221, 146, 230, 232, 231, 223, 229, 223, 167};
		for(int i=0;i<65;i++){
			int tmp=xors[i]-i;
			tmp=tmp+199;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Adds the index and subtracts 51. The text is returned for -5711.
	 */
	static String message5711() {
		byte[] arr =new byte[35];
		int[] xors={134, 151, 163, 166, 148, 160, 77, 145, 155, 146, 142, 149, 140, 152, 134, 144, 67, 141, 134, 153, 63, 140, 146, 136, 135, 58, 136, 138, 55, 123, 130, 132, 135, 139, 63};
		for(int i=0;i<35;i++){
			int tmp=xors[i]+i;
			tmp=tmp-51;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * The -i and +i after the XOR cancel, so each byte is just the entry XORed with its index. The
	 * text is used for -4520.
	 */
	static String message4520() {
		byte[] arr =new byte[53];
		int[] xors={73, 111, 97, 108, 118, 119, 99, 100, 124, 41, 82, 78, 94, 78, 46, 105, 127, 99, 127, 114, 96, 59, 54, 90, 109, 106, 110, 59, 126, 120, 62, 126, 78, 1, 74, 70, 92, 68, 66, 66, 75, 64, 71, 74, 64, 13, 93, 91, 66, 88, 92, 84, 26};
		for(int i=0;i<53;i++){
			int tmp=xors[i]^i;
			tmp=tmp-i;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * Adds twice the index plus 9. This is the -4504 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4504() {
		byte[] arr =new byte[36];
		int[] xors={64, 99, 86, 96, 97, 95, 80, 76, 91, 5, 38, 41, 50, 253, 70, 62, 80, 245, 63, 54, 61, 52, 63, 49, 245, 229, 16, 54, 50, 49, 219, 27, 28, 213, 20, 209};
		for(int i=0;i<36;i++){
			int tmp=xors[i]+i;
			tmp=tmp+i;
			tmp=tmp+9;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	 
	/**
	 * Subtracts the index from each entry. The text is returned for -4519.
	 */
	static String message4519() {
		byte[] arr =new byte[53];
		int[] xors={73, 111, 101, 114, 118, 119, 107, 106, 124, 41, 98, 81, 77, 81, 46, 117, 127, 131, 127, 116, 136, 67, 54, 100, 141, 140, 142, 59, 126, 130, 62, 128, 142, 65, 138, 136, 156, 134, 138, 140, 139, 146, 151, 140, 152, 77, 161, 163, 162, 154, 160, 154, 98};
		for(int i=0;i<53;i++){
			int tmp=xors[i]-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XORs each entry with its index. The text is returned for -5712.
	 */
	static String message5712() {
		byte[] arr =new byte[57];
		int[] xors={83, 100, 112, 117, 97, 119, 38, 98, 120, 97, 111, 102, 105, 127, 111, 99, 48, 122, 119, 106, 52, 97, 121, 120, 56, 117, 117, 117, 123, 51, 62, 83, 73, 76, 75, 87, 65, 65, 6, 83, 71, 9, 31, 26, 30, 13, 77, 71, 81, 67, 83, 80, 64, 80, 68, 68, 22};
		for(int i=0;i<57;i++){
			int tmp=xors[i]^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * XORs each entry with its index. The text is returned unchanged for -4501.
	 */
	static String message4501() {
		byte[] arr =new byte[14];
		int[] xors={73, 111, 118, 102, 118, 107, 103, 107, 40, 108, 120, 121, 99, 127};
		for(int i=0;i<14;i++){
			int tmp=xors[i]^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 202, which the cast wraps to the same byte as subtracting 54. This is the -4517 prefix,
	 * followed by "8" and unitSuffix().
	 */
	static String prefix4517() {
		byte[] arr =new byte[41];
		int[] xors={127, 164, 153, 165, 168, 168, 155, 153, 170, 86, 121, 162, 159, 155, 164, 170, 86, 164, 165, 164, 153, 155, 86, 156, 165, 168, 163, 151, 170, 100, 86, 131, 171, 169, 170, 86, 152, 155, 86, 151, 86};
		for(int i=0;i<41;i++){
			int tmp=xors[i]+202;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * A right rotation by 3 followed by a 4-bit swap is a right rotation by 7, which is the same
	 * as a left rotation by 1. The result is then XORed with 199. The text is used for -4529.
	 */
	static String message4529() {
		byte[] arr =new byte[62];
		int[] xors={196, 89, 213, 213, 243, 84, 218, 243, 81, 85, 219, 217, 95, 243, 90, 81, 90, 90, 87, 84, 212, 243, 86, 81, 95, 244, 243, 71, 217, 243, 85, 89, 90, 217, 243, 210, 81, 243, 83, 243, 122, 250, 243, 215, 81, 223, 83, 209, 81, 82, 87, 85, 83, 213, 243, 90, 217, 218, 87, 212, 80, 244};
		for(int i=0;i<62;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>3 | tmp<<5;
			tmp=(tmp&0xff);
			tmp=tmp<<4 | (tmp&0xff)>>4;
			tmp=(tmp&0xff);
			tmp=tmp^199;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adding 357 gives the same byte as adding 101, because the cast drops everything above the
	 * low 8 bits. The text is used for -5727.
	 */
	static String message5727() {
		byte[] arr =new byte[69];
		int[] xors={238, 0, 13, 17, 0, 13, 187, 17, 0, 13, 4, 1, 4, 254, 252, 15, 4, 10, 9, 187, 8, 0, 14, 14, 252, 2, 0, 187, 4, 9, 254, 10, 13, 13, 0, 254, 15, 187, 1, 10, 13, 8, 252, 15, 201, 187, 228, 15, 187, 8, 16, 14, 15, 187, 253, 0, 187, 3, 0, 19, 252, 255, 0, 254, 4, 8, 252, 7, 201};
		for(int i=0;i<69;i++){
			int tmp=xors[i]+357;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XORs each entry with its index. This is the -4521 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4521() {
		byte[] arr =new byte[47];
		int[] xors={83, 100, 112, 117, 97, 119, 38, 110, 102, 96, 126, 98, 109, 97, 46, 121, 117, 114, 102, 124, 102, 53, 120, 98, 116, 117, 58, 116, 110, 61, 123, 114, 80, 85, 91, 13, 4, 104, 83, 84, 92, 9, 72, 78, 12, 76, 14};
		for(int i=0;i<47;i++){
			int tmp=xors[i]^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtracts twice the index. This is the -4516 prefix, followed by "8" and unitSuffix().
	 */
	static String prefix4516() {
		byte[] arr =new byte[41];
		int[] xors={73, 112, 103, 117, 122, 124, 113, 113, 132, 50, 87, 130, 129, 127, 138, 146, 64, 144, 147, 148, 139, 143, 76, 154, 149, 160, 155, 170, 160, 104, 92, 139, 181, 181, 184, 102, 170, 175, 108, 175, 112};
		for(int i=0;i<41;i++){
			int tmp=xors[i]-i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XORs each entry with its index. The text is returned for -4525.
	 */
	static String message4525() {
		byte[] arr =new byte[33];
		int[] xors={83, 105, 99, 113, 97, 97, 38, 99, 105, 125, 107, 43, 96, 104, 96, 104, 100, 121, 50, 125, 97, 121, 122, 55, 119, 107, 58, 126, 113, 109, 106, 102, 14};
		for(int i=0;i<33;i++){
			int tmp=xors[i]^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Rotates right by 1 bit and then XORs with 232. The text is returned for -5726.
	 */
	static String message5726() {
		byte[] arr =new byte[75];
		int[] xors={119, 27, 53, 61, 27, 53, 145, 61, 27, 53, 3, 29, 3, 23, 19, 57, 3, 15, 13, 145, 11, 27, 55, 55, 19, 31, 27, 145, 3, 13, 23, 15, 53, 53, 27, 23, 57, 145, 9, 27, 13, 31, 57, 1, 141, 145, 73, 27, 13, 31, 57, 1, 145, 11, 59, 55, 57, 145, 21, 27, 145, 189, 185, 145, 23, 1, 19, 53, 19, 23, 57, 27, 53, 55, 141};
		for(int i=0;i<75;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>1 | tmp<<7;
			tmp=(tmp&0xff);
			tmp=tmp^232;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtracts 107 and twice the index. This is the -4527 prefix, followed by "512" and
	 * messageEnd().
	 */
	static String prefix4527() {
		byte[] arr =new byte[43];
		int[] xors={190, 213, 208, 227, 216, 217, 151, 221, 220, 241, 224, 161, 239, 234, 245, 240, 255, 245, 175, 5, 2, 4, 183, 5, 10, 11, 6, 207, 195, 242, 8, 33, 203, 25, 20, 31, 26, 41, 31, 217, 36, 48, 223};
		for(int i=0;i<43;i++){
			int tmp=xors[i]-107;
			tmp=tmp-i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * (tmp & 0xff) >> 6 | tmp << 2, then masked, is a left rotation by 2 bits. This is the -4508
	 * prefix, followed by "64" and unitSuffix().
	 */
	static String prefix4508() {
		byte[] arr =new byte[47];
		int[] xors={82, 155, 216, 219, 156, 156, 89, 216, 29, 8, 208, 27, 90, 89, 155, 29, 8, 28, 156, 90, 157, 88, 29, 89, 8, 218, 89, 94, 8, 153, 219, 156, 91, 88, 29, 139, 8, 83, 93, 220, 29, 8, 152, 89, 8, 88, 8};
		for(int i=0;i<47;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>6 | tmp<<2;
			tmp=(tmp&0xff);
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * +i, -i, +i nets to adding the index once. This is the -4526 prefix, followed by "4" and
	 * messageEnd().
	 */
	static String prefix4526() {
		byte[] arr =new byte[44];
		int[] xors={83, 103, 95, 111, 97, 95, 26, 93, 89, 107, 87, 21, 96, 88, 96, 88, 100, 87, 14, 97, 91, 90, 10, 92, 80, 86, 88, 89, 18, 3, 47, 74, 78, 255, 74, 66, 74, 66, 78, 65, 248, 64, 73, 245};
		for(int i=0;i<44;i++){
			int tmp=xors[i]+i;
			tmp=tmp-i;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XORs with the index, swaps the 4-bit halves and subtracts 81. The text is returned for
	 * -5725.
	 */
	static String message5725() {
		byte[] arr =new byte[42];
		int[] xors={74, 106, 62, 127, 111, 57, 17, 123, 99, 53, 161, 112, 167, 70, 37, 83, 187, 29, 233, 4, 255, 126, 90, 91, 51, 146, 113, 12, 231, 113, 197, 196, 55, 45, 30, 52, 79, 206, 58, 123, 132, 222};
		for(int i=0;i<42;i++){
			int tmp=xors[i]^i;
			tmp=(tmp&0xff)>>4 | tmp<<4;
			tmp=(tmp&0xff);
			tmp=tmp-81;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * XORs each entry with the constant 3. This is the -4534 prefix, followed by "512" and
	 * messageEnd().
	 */
	static String prefix4534() {
		byte[] arr =new byte[45];
		int[] xors={80, 107, 98, 113, 102, 103, 35, 112, 102, 96, 113, 102, 119, 35, 111, 102, 109, 100, 119, 107, 35, 119, 108, 108, 35, 111, 108, 109, 100, 45, 35, 78, 98, 123, 35, 111, 102, 109, 100, 119, 107, 35, 106, 112, 35};
		for(int i=0;i<45;i++){
			int tmp=xors[i]^3;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Adds the index, XORs with the index, then XORs with 215. The add makes the two index steps
	 * not cancel. This is the -4507 prefix, followed by "64" and unitSuffix().
	 */
	static String prefix4507() {
		byte[] arr =new byte[47];
		int[] xors={158, 183, 180, 184, 157, 155, 174, 172, 163, 245, 148, 165, 166, 178, 169, 157, 215, 165, 165, 154, 161, 142, 159, 142, 215, 140, 142, 154, 207, 137, 142, 135, 112, 97, 123, 183, 175, 154, 94, 92, 99, 181, 117, 110, 175, 110, 171};
		for(int i=0;i<47;i++){
			int tmp=xors[i]+i;
			tmp=tmp^i;
			tmp=tmp^215;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts 205 from each entry. The text is returned for -5703.
	 */
	static String message5703() {
		byte[] arr =new byte[62];
		int[] xors={16, 57, 54, 50, 59, 65, 237, 50, 61, 53, 50, 58, 50, 63, 46, 57, 237, 56, 50, 70, 237, 54, 59, 48, 60, 63, 63, 50, 48, 65, 237, 51, 60, 63, 58, 46, 65, 251, 237, 22, 65, 237, 58, 66, 64, 65, 237, 47, 50, 237, 53, 50, 69, 46, 49, 50, 48, 54, 58, 46, 57, 251};
		for(int i=0;i<62;i++){
			int tmp=xors[i]-205;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * The +i and -i cancel. The two XORs combine, so each byte is the entry XORed with (93 XOR i).
	 * The text is used for -5721.
	 */
	static String message5721() {
		byte[] arr =new byte[53];
		int[] xors={14, 57, 44, 45, 48, 55, 53, 122, 62, 49, 46, 118, 56, 62, 48, 61, 63, 62, 42, 45, 61, 104, 45, 37, 55, 41, 38, 50, 111, 96, 10, 54, 93, 17, 10, 13, 13, 88, 25, 31, 85, 28, 18, 14, 16, 20, 22, 17, 4, 1, 14, 2, 71};
		for(int i=0;i<53;i++){
			int tmp=xors[i]^93;
			tmp=tmp+i;
			tmp=tmp-i;
			tmp=tmp^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds the index, then XORs with 92 in the cast expression. The text is returned for -5702.
	 */
	static String message5702() {
		byte[] arr =new byte[29];
		int[] xors={31, 47, 51, 54, 46, 35, 118, 50, 36, 43, 47, 38, 45, 33, 47, 33, 108, 38, 39, 18, 104, 32, 28, 19, 37, 23, 27, 29, 86};
		for(int i=0;i<29;i++){
			int tmp=xors[i]+i;
			arr[i]=(byte)(tmp^92);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Rotates right by 2, adds the index and XORs with the index. The text is returned for -4533.
	 */
	static String message4533() {
		byte[] arr =new byte[62];
		int[] xors={37, 185, 125, 165, 201, 201, 117, 117, 209, 128, 149, 105, 141, 201, 165, 193, 81, 141, 145, 128, 113, 125, 49, 125, 128, 153, 109, 57, 85, 125, 49, 72, 131, 45, 212, 180, 176, 131, 120, 108, 131, 124, 131, 96, 116, 160, 132, 112, 148, 132, 164, 172, 132, 144, 131, 52, 80, 72, 100, 104, 124, 91};
		for(int i=0;i<62;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>2 | tmp<<6;
			tmp=(tmp&0xff);
			tmp=tmp+i;
			tmp=tmp^i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Adds 114 to each entry. The text is returned for -5700.
	 */
	static String message5700() {
		byte[] arr =new byte[65];
		int[] xors={209, 250, 247, 243, 252, 2, 174, 243, 254, 246, 243, 251, 243, 0, 239, 250, 174, 249, 243, 7, 174, 252, 3, 250, 250, 174, 253, 0, 174, 243, 251, 254, 2, 7, 188, 174, 219, 3, 1, 2, 174, 240, 243, 174, 239, 174, 246, 243, 6, 239, 242, 243, 241, 247, 251, 239, 250, 174, 1, 2, 0, 247, 252, 245, 188};
		for(int i=0;i<65;i++){
			int tmp=xors[i]+114;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XOR index, subtract 87, XOR index, subtract index. The subtraction between the two XORs
	 * keeps them from cancelling. The text is used for -5720.
	 */
	static String message5720() {
		byte[] arr =new byte[59];
		int[] xors={170, 191, 204, 207, 196, 205, 207, 112, 218, 183, 234, 124, 220, 192, 216, 199, 249, 248, 174, 175, 231, 98, 253, 213, 237, 233, 241, 244, 177, 106, 213, 237, 37, 33, 41, 220, 147, 43, 50, 51, 35, 158, 215, 57, 155, 136, 141, 152, 202, 206, 202, 222, 204, 49, 197, 53, 209, 213, 147};
		for(int i=0;i<59;i++){
			int tmp=xors[i]^i;
			tmp=tmp-87;
			tmp=tmp^i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * Adds the index before a left rotation by 2. The sum can exceed 255, but the mask and the
	 * shift keep only the low byte's bits. The text is used for -5701.
	 */
	static String message5701() {
		byte[] arr =new byte[57];
		int[] xors={208, 26, 88, 86, 151, 24, 2, 82, 20, 17, 79, 80, 77, 143, 74, 12, 248, 201, 71, 75, 244, 8, 197, 196, 240, 2, 193, 128, 189, 110, 234, 244, 58, 58, 56, 250, 53, 244, 226, 246, 179, 223, 35, 33, 96, 219, 170, 235, 40, 107, 38, 165, 233, 36, 102, 165, 83};
		for(int i=0;i<57;i++){
			int tmp=xors[i]+i;
			tmp=(tmp&0xff)>>6 | tmp<<2;
			tmp=(tmp&0xff);
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	

	/**
	 * XORs with the index and then with 58. The two combine into one XOR with (i XOR 58). This is
	 * the -4514 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4514() {
		byte[] arr =new byte[45];
		int[] xors={115, 85, 91, 86, 76, 77, 89, 94, 70, 19, 117, 95, 85, 69, 77, 69, 94, 78, 76, 9, 64, 64, 66, 78, 71, 80, 0, 71, 73, 85, 73, 68, 110, 53, 56, 84, 107, 108, 104, 61, 112, 118, 48, 112, 54};
		for(int i=0;i<45;i++){
			int tmp=xors[i]^i;
			tmp=tmp^58;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	

	/**
	 * Adding 247 wraps to the same byte as subtracting 9. The text is returned for -5718.
	 */
	static String message5718() {
		byte[] arr =new byte[60];
		int[] xors={76, 117, 114, 110, 119, 125, 41, 121, 123, 114, 127, 106, 125, 110, 41, 116, 110, 130, 41, 114, 119, 108, 120, 123, 123, 110, 108, 125, 41, 111, 120, 123, 118, 106, 125, 55, 41, 82, 125, 41, 118, 126, 124, 125, 41, 107, 110, 41, 113, 110, 129, 106, 109, 110, 108, 114, 118, 106, 117, 55};
		for(int i=0;i<60;i++){
			int tmp=xors[i]+247;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * XORs with the index, then adds the index three times, a net +3i after the XOR. The text is
	 * used for -5719.
	 */
	static String message5719() {
		byte[] arr =new byte[26];
		int[] xors={83, 99, 111, 105, 89, 101, 90, 12, 91, 67, 81, 244, 70, 67, 76, 48, 224, 45, 46, 244, 61, 59, 56, 56, 41, 250};
		for(int i=0;i<26;i++){
			int tmp=xors[i]^i;
			tmp=tmp+i;
			tmp=tmp+i;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	

	/**
	 * Adds the index to each entry. The text is returned for -5717.
	 */
	static String message5717() {
		byte[]  arr =new byte[67];
		int[] xors={67, 107, 103, 98, 106, 111, 26, 105, 106, 96, 108, 86, 104, 88, 18, 92, 85, 104, 14, 86, 90, 97, 75, 85, 81, 75, 20, 5, 45, 87, 2, 69, 79, 68, 81, 253, 74, 74, 78, 249, 69, 56, 74, 56, 60, 243, 53, 61, 57, 52, 60, 65, 236, 48, 58, 49, 45, 52, 43, 55, 37, 47, 226, 44, 37, 56, 236};
		for(int i=0;i<67;i++){
			int tmp=xors[i]+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * The index steps cancel, leaving a flat -73 on every entry. This is the -4513 prefix,
	 * followed by "32" and unitSuffix().
	 */
	static String prefix4513() {
		byte[] arr =new byte[45];
		int[] xors={146, 183, 172, 184, 187, 187, 174, 172, 189, 105, 142, 183, 172, 187, 194, 185, 189, 174, 173, 105, 183, 184, 183, 172, 174, 188, 105, 181, 174, 183, 176, 189, 177, 119, 105, 150, 190, 188, 189, 105, 171, 174, 105, 170, 105};
		for(int i=0;i<45;i++){
			int tmp=xors[i]+i;
			tmp=tmp-73;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adding 212 wraps to the same byte as subtracting 44. The text is returned for -5715.
	 */
	static String message5715() {
		byte[] arr =new byte[33];
		int[] xors={111, 152, 149, 145, 154, 160, 76, 156, 158, 149, 162, 141, 160, 145, 76, 151, 145, 165, 76, 154, 161, 152, 152, 76, 155, 158, 76, 145, 153, 156, 160, 165, 90};
		for(int i=0;i<33;i++){
			int tmp=xors[i]+212;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * Subtracts the index from each entry. The text is returned for -5704.
	 */
	static String message5704() {
		byte[] arr =new byte[30];
		int[] xors={85, 116, 103, 117, 36, 110, 106, 108, 118, 125, 115, 113, 117, 114, 128, 47, 126, 134, 126, 127, 52, 132, 136, 55, 125, 134, 138, 143, 149, 75};
		for(int i=0;i<30;i++){
			int tmp=xors[i]-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 125 and then rotates left by 2 bits. The text is returned for -5716.
	 */
	static String message5716() {
		byte[] arr =new byte[55];
		int[] xors={83, 158, 221, 220, 30, 160, 139, 159, 31, 221, 32, 219, 160, 220, 139, 93, 220, 225, 139, 160, 94, 94, 139, 158, 94, 30, 92, 14, 139, 150, 221, 222, 221, 160, 220, 156, 139, 160, 94, 139, 208, 207, 15, 139, 91, 157, 219, 31, 219, 91, 160, 220, 31, 95, 14};
		for(int i=0;i<55;i++){
			int tmp=xors[i]+125;
			tmp=(tmp&0xff)>>6 | tmp<<2;
			tmp=(tmp&0xff);
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * Rotates right by 3 bits, then subtracts 165. This is the -4511 prefix, followed by "128" and
	 * unitSuffix().
	 */
	static String prefix4511() {
		byte[] arr =new byte[56];
		int[] xors={119, 152, 64, 160, 184, 184, 80, 64, 200, 46, 87, 152, 64, 184, 240, 168, 200, 80, 72, 46, 192, 80, 184, 216, 80, 184, 46, 168, 208, 56, 136, 112, 64, 46, 128, 80, 240, 46, 88, 160, 184, 144, 48, 200, 158, 46, 151, 208, 192, 200, 46, 56, 80, 46, 48, 46};
		for(int i=0;i<56;i++){
			int tmp=xors[i];
			tmp=(tmp&0xff)>>3 | tmp<<5;
			tmp=(tmp&0xff);
			tmp=tmp-165;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * XOR 126, add 61, then XOR 97 and add 141 inside the cast. The steps alternate, so none of
	 * them cancel. The text is used for -5724.
	 */
	static String message5724() {
		byte[] arr =new byte[69];
		int[] xors={228, 255, 254, 2, 61, 55, 203, 53, 2, 57, 254, 5, 254, 4, 6, 55, 254, 56, 61, 203, 58, 2, 52, 52, 6, 0, 2, 203, 254, 61, 4, 56, 57, 57, 2, 4, 55, 203, 5, 56, 57, 58, 6, 55, 253, 203, 222, 55, 203, 58, 50, 52, 55, 203, 9, 2, 203, 3, 2, 51, 6, 7, 2, 4, 254, 58, 6, 255, 253};
		for(int i=0;i<69;i++){
			int tmp=xors[i]^126;
			tmp=tmp+61;
			arr[i]=(byte)((tmp^97)+141);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts 107 from each entry inline, with no temporary. The text is returned for -5705.
	 */
	static String message5705() {
		byte[] arr =new byte[78];
		int[] xors={192, 222, 208, 221, 139, 212, 207, 208, 217, 223, 212, 209, 212, 208, 221, 139, 223, 218, 218, 139, 215, 218, 217, 210, 139, 218, 221, 139, 223, 218, 218, 139, 222, 211, 218, 221, 223, 153, 139, 183, 212, 216, 212, 223, 208, 207, 139, 223, 218, 139, 205, 208, 223, 226, 208, 208, 217, 139, 159, 139, 204, 217, 207, 139, 161, 159, 139, 206, 211, 204, 221, 204, 206, 223, 208, 221, 222, 153};
		for(int i=0;i<78;i++){
			arr[i]=(byte)(xors[i]-107);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	
	/**
	 * Subtract 66, swap 4-bit halves, add the index, rotate right by 3. When the first step goes
	 * negative, & 0xff takes its two's-complement byte; for example, -2 becomes 254 before the
	 * swap. The text is used for -5723.
	 */
	static String message5723() {
		byte[] arr =new byte[75];
		int[] xors={227, 104, 214, 196, 56, 43, 1, 12, 116, 234, 86, 196, 53, 34, 33, 139, 245, 232, 88, 48, 183, 163, 154, 138, 129, 100, 83, 176, 52, 167, 33, 7, 121, 105, 210, 209, 57, 15, 21, 130, 246, 99, 217, 195, 150, 143, 133, 17, 118, 226, 89, 67, 30, 165, 153, 136, 248, 206, 223, 81, 158, 137, 120, 110, 255, 98, 222, 71, 190, 175, 23, 144, 246, 103, 180};
		for(int i=0;i<75;i++){
			int tmp=xors[i]-66;
			tmp=(tmp&0xff)>>4 | tmp<<4;
			tmp=(tmp&0xff);
			tmp=tmp+i;
			tmp=(tmp&0xff)>>3 | tmp<<5;
			tmp=(tmp&0xff);
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtract index, XOR index, rotate left by 2, XOR 219. Negative results of the first step are
	 * reduced to their low byte by the mask before rotating. This is the -4510 prefix, followed by
	 * "128" and unitSuffix().
	 */
	static String prefix4510() {
		byte[] arr =new byte[56];
		int[] xors={164, 109, 46, 49, 114, 116, 175, 48, 235, 0, 183, 113, 46, 116, 180, 244, 11, 207, 15, 0, 82, 207, 146, 147, 207, 140, 254, 12, 211, 144, 17, 210, 46, 0, 48, 175, 176, 0, 241, 175, 109, 47, 235, 242, 125, 0, 185, 179, 74, 11, 254, 144, 207, 0, 206, 0};
		for(int i=0;i<56;i++){
			int tmp=xors[i]-i;
			tmp=tmp^i;
			tmp=(tmp&0xff)>>6 | tmp<<2;
			tmp=(tmp&0xff);
			tmp=tmp^219;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * XORs each entry with its index in the cast. The text is returned for -5722.
	 */
	static String message5722() {
		byte[] arr =new byte[42];
		int[] xors={67, 109, 107, 102, 106, 113, 38, 113, 109, 123, 99, 109, 101, 110, 111, 123, 121, 126, 124, 51, 121, 112, 101, 100, 121, 126, 127, 59, 114, 104, 114, 115, 0, 78, 80, 3, 65, 72, 86, 83, 81, 7};
		for(int i=0;i<42;i++){
			int tmp=xors[i];
			arr[i]=(byte)(tmp^i);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adds 194 plus the index. The default branch of getMessage puts the decimal error code right
	 * after this text.
	 */
	static String defaultMessagePrefix() {
		byte[] arr =new byte[20];
		int[] xors={147, 171, 167, 169, 169, 176, 166, 87, 155, 167, 166, 162, 164, 81, 147, 158, 146, 146, 102, 75};
		for(int i=0;i<20;i++){
			int tmp=xors[i];
			tmp=tmp+194;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * XORs each entry with its index. The text is returned for -5735.
	 */
	static String message5735() {
		byte[] arr =new byte[56];
		int[] xors={69, 111, 97, 113, 125, 117, 114, 98, 108, 41, 110, 106, 120, 108, 46, 102, 126, 114, 125, 97, 102, 112, 117, 99, 56, 127, 117, 105, 113, 124, 106, 49, 0, 104, 86, 3, 73, 80, 85, 83, 8, 75, 79, 11, 68, 72, 86, 78, 84, 84, 81, 90, 89, 84, 90, 25};
		for(int i=0;i<56;i++){
			int tmp=xors[i];
			arr[i]=(byte)(tmp^i);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * Subtract index, XOR 184, add twice the index. The XOR in the middle keeps the index steps
	 * from cancelling. This is the -4523 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4523() {
		byte[] arr =new byte[50];
		int[] xors={241, 213, 233, 212, 214, 213, 231, 244, 228, 191, 145, 2, 238, 241, 255, 251, 200, 16, 4, 14, 8, 156, 163, 157, 96, 21, 163, 176, 160, 170, 172, 121, 190, 182, 184, 194, 197, 183, 128, 145, 109, 196, 209, 209, 156, 221, 223, 169, 233, 55};
		for(int i=0;i<50;i++){
			int tmp=xors[i];
			tmp=tmp-i;
			tmp=tmp^184;
			tmp=tmp+i;
			tmp=tmp+i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts 5 from each entry. The text is returned for -5734.
	 */
	static String message5734() {
		byte[] arr =new byte[29];
		int[] xors={74, 115, 104, 119, 126, 117, 121, 106, 105, 37, 105, 102, 121, 102, 37, 115, 122, 113, 113, 37, 116, 119, 37, 106, 114, 117, 121, 126, 51};
		for(int i=0;i<29;i++){
			int tmp=xors[i];
			tmp=tmp-5;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Adding 136 wraps to the same byte as subtracting 120. The text is returned for -4518.
	 */
	static String message4518() {
		byte[] arr =new byte[50];
		int[] xors={208, 190, 185, 188, 152, 230, 237, 228, 228, 152, 231, 234, 152, 221, 229, 232, 236, 241, 166, 152, 197, 237, 235, 236, 152, 218, 221, 152, 217, 230, 152, 224, 221, 240, 217, 220, 221, 219, 225, 229, 217, 228, 152, 235, 236, 234, 225, 230, 223, 166};
		for(int i=0;i<50;i++){
			int tmp=xors[i];
			tmp=tmp+136;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * The index steps cancel, so each byte is the entry XORed with 25. The text is used for -5733.
	 */
	static String message5733() {
		byte[] arr =new byte[60];
		int[] xors={92, 119, 122, 107, 96, 105, 109, 112, 118, 119, 57, 122, 118, 108, 119, 109, 124, 107, 57, 112, 119, 122, 118, 107, 107, 124, 122, 109, 57, 127, 118, 107, 116, 120, 109, 55, 57, 80, 109, 57, 116, 108, 106, 109, 57, 123, 124, 57, 113, 124, 97, 120, 125, 124, 122, 112, 116, 120, 117, 55};
		for(int i=0;i<60;i++){
			int tmp=xors[i];
			tmp=tmp-i;
			tmp=tmp+i;
			tmp=tmp^25;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	/**
	 * XORs each entry with 243. This is the -4522 prefix, followed by "32" and unitSuffix().
	 */
	static String prefix4522() {
		byte[] arr =new byte[50];
		int[] xors={186, 157, 144, 156, 129, 129, 150, 144, 135, 211, 160, 150, 129, 133, 150, 129, 211, 154, 157, 154, 135, 154, 146, 159, 211, 133, 150, 144, 135, 156, 129, 211, 159, 150, 157, 148, 135, 155, 221, 211, 190, 134, 128, 135, 211, 145, 150, 211, 146, 211};
		for(int i=0;i<50;i++){
			int tmp=xors[i];
			tmp=tmp^243;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtract 187, XOR index, subtract index. The text is returned for -5732.
	 */
	static String message5732() {
		byte[] arr =new byte[66];
		int[] xors={0, 41, 34, 49, 52, 43, 55, 50, 58, 57, 219, 32, 50, 74, 45, 71, 32, 77, 219, 42, 81, 40, 78, 89, 77, 34, 34, 79, 219, 79, 88, 77, 98, 111, 99, 45, 27, 15, 104, 109, 98, 111, 115, 27, 112, 74, 74, 71, 27, 93, 96, 27, 12, 25, 27, 104, 83, 94, 81, 98, 94, 71, 88, 73, 174, 233};
		for(int i=0;i<66;i++){
			int tmp=xors[i];
			tmp=tmp-187;
			tmp=tmp^i;
			tmp=tmp-i;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts the index and adds 183. The text is returned for -4531.
	 */
	static String message4531() {
		byte[] arr =new byte[65];
		int[] xors={146, 184, 174, 187, 191, 192, 180, 179, 197, 114, 198, 185, 200, 201, 192, 199, 199, 122, 198, 193, 214, 126, 197, 207, 211, 207, 196, 216, 147, 134, 176, 220, 137, 215, 224, 223, 225, 142, 209, 213, 145, 211, 147, 167, 167, 150, 223, 221, 241, 219, 223, 225, 224, 231, 236, 225, 237, 162, 246, 248, 247, 239, 245, 239, 183};
		for(int i=0;i<65;i++){
			int tmp=xors[i];
			tmp=tmp-i;
			tmp=tmp+183;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	/**
	 * Subtracts 115 from each entry. The text is returned for -5731.
	 */
	static String message5731() {
		byte[] arr =new byte[33];
		int[] xors={184, 225, 214, 229, 236, 227, 231, 220, 226, 225, 147, 214, 226, 232, 225, 231, 216, 229, 147, 225, 232, 223, 223, 147, 226, 229, 147, 216, 224, 227, 231, 236, 161};
		for(int i=0;i<33;i++){
			int tmp=xors[i];
			tmp=tmp-115;
			arr[i]=(byte)(tmp);
		}
		String r=new String(arr);
		return r;
	}
	
	
	
	/**
	 * Returns the code given at construction; getMessage uses the same value to pick its text.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns this class's own cause field, not Throwable's internal one.
	 * Throwable.printStackTrace prints its "Caused by" section through getCause, so it shows this
	 * field. The result is null for exceptions built with the one-argument constructor. The
	 * synchronized modifier matches Throwable's declaration of the method.
	 */
	@Override
	public synchronized Throwable getCause() {
		return cause;
	}

	/**
	 * Builds a new String on every call by running the chosen helpers. There is no caching, so
	 * repeated calls repeat the byte arithmetic and allocation.
	 */
	@Override
	public String getMessage() {
		// Every case label is negative, so zero and all positive codes reach the default branch.
		switch (errorCode) {
		case -5700:
			return message5700();
		case -5701:
			return message5701();
		case -5702:
			return message5702();
		case -5703:
			return message5703();
		case -5704:
			return message5704();
		case -5705:
			return message5705();
		case -5706:
			return message5706();
		case -5707:
			return message5707();
		case -5708:
			return message5708();
		case -5709:
			return message5709();
		case -5710:
			return message5710();
		case -5711:
			return message5711();
		case -5712:
			return message5712();
		case -5713:
			return message5713();
		case -5714:
			return message5714();
		case -5715:
			return message5715();
		case -5716:
			return message5716();
		case -5717:
			return message5717();
		case -5718:
			return message5718();
		case -5719:
			return message5719();
		case -5720:
			return message5720();
		case -5721:
			return message5721();
		case -5722:
			return message5722();
		case -5723:
			return message5723();
		case -5724:
			return message5724();
		case -5725:
			return message5725();
		case -5726:
			return message5726();
		case -5727:
			return message5727();
		case -5728:
			return message5728();
		case -5729:
			return message5729();
		case -5730:
			return message5730();
		case -5731:
			return message5731();
		case -5732:
			return message5732();
		case -5733:
			return message5733();
		case -5734:
			return message5734();
		case -5735:
			return message5735();
		case -5736:
			return message5736();
		case -5737:
			return message5737();
		
		
		
		
		case -4501:
			return message4501();
		case -4502:
			// The composite form joins a helper prefix, a decimal literal and an ending. For -4502
			// that is prefix4502(), then "512", then suffix4502(). Changing the number means
			// editing only the literal here, not a table.
			return prefix4502()+"512"+suffix4502();
		case -4503:
			return prefix4503()+"32"+unitSuffix();
		case -4504:
			return prefix4504()+"32"+unitSuffix();
		case -4505:
			return prefix4505()+"32"+unitSuffix();
		case -4506:
			return prefix4506()+"64"+unitSuffix();
		case -4507:
			return prefix4507()+"64"+unitSuffix();
		case -4508:
			return prefix4508()+"64"+unitSuffix();
		case -4509:
			return prefix4509()+"128"+unitSuffix();
		case -4510:
			return prefix4510()+"128"+unitSuffix();
		case -4511:
			return prefix4511()+"128"+unitSuffix();
		case -4512:
			return prefix4512()+"32"+unitSuffix();
		case -4513:
			return prefix4513()+"32"+unitSuffix();
		case -4514:
			return prefix4514()+"32"+unitSuffix();
		
		case -4515:
			return prefix4515()+"8"+unitSuffix();
		case -4516:
			return prefix4516()+"8"+unitSuffix();
		case -4517:
			return prefix4517()+"8"+unitSuffix();
		case -4518:
			return message4518();
		case -4519:
			return message4519();
		case -4520:
			return message4520();
		
		case -4521:
			return prefix4521()+"32"+unitSuffix();
		case -4522:
			return prefix4522()+"32"+unitSuffix();
		case -4523:
			return prefix4523()+"32"+unitSuffix();
		
		case -4524:
			return message4524();
		case -4525:
			return message4525();
		case -4526:
			// These cases end with messageEnd() rather than unitSuffix(). The number, here "4",
			// sits between the prefix and that one-byte ending.
			return prefix4526()+"4"+messageEnd();
		
		case -4527:
			return prefix4527()+"512"+messageEnd();
		case -4528:
			return message4528();
		case -4529:
			return message4529();
		case -4530:
			return message4530();
		case -4531:
			return message4531();
		case -4532:
			return message4532();
		case -4533:
			return message4533();
		case -4534:
			return prefix4534()+"512"+messageEnd();
			
		// Unknown codes still produce text. For code 42 the result is defaultMessagePrefix()
		// followed by "42"; for -1 it is the prefix followed by "-1", through int-to-String
		// concatenation.
		default:
			return defaultMessagePrefix()+errorCode;
		}
	}

	/**
	 * Calls super() with no cause, so Throwable's own cause slot stays unset and only this class's
	 * field holds the cause. A null cause is stored as given, and getCause then returns null.
	 */
	public CodedException(int code, Throwable cause) {
		super();
		this.errorCode = code;
		this.cause = cause;
	}

}
