/*
 * Holds the integer identifiers that HSMDecoder passes to the decoder's property calls to switch
 * barcode types on, off or query them. Each non-postal constant is itself a property key.
 * enableSymbology writes a per-type value to that key, and isSymbologyEnabled treats any nonzero
 * read-back as enabled. The postal group numbers are not keys. They are values stored in one
 * shared postal property, so only one group can be active at a time.
 */
package com.honeywell.barcode;

public final class Symbology
{
  /**
   * Every member is static, so an instance carries no state.
   */
  public Symbology()
  {
  }
	
	/**
	 * These flags all fall within the top four bits that MENU_TYPE_MASK selects. MENU_TYPE_ARRAY
	 * sets the sign bit, so as a Java int it is negative.
	 */
	public static final int MENU_TYPE_INT    = 0x10000000;
	public static final int MENU_TYPE_CHAR   = 0x20000000;
	public static final int MENU_TYPE_ARRAY  = 0x80000000;
	public static final int MENU_TYPE_MASK   = 0xF0000000;
	
	public static final int UPCA = 436273169;
	public static final int UPCA_2CHAR_ADDENDA = 436273156;
	public static final int UPCA_5CHAR_ADDENDA = 436273157;
	
	public static final int UPCE0 = 436277249;
	public static final int UPCE1 = 436277250;
	public static final int UPCE_EXPAND = 436277251;
	public static final int UPCE_2CHAR_ADDENDA = 436277254;
	public static final int UPCE_5CHAR_ADDENDA = 436277255;
	
	public static final int EAN8 = 436281345;
	public static final int EAN8_2CHAR_ADDENDA = 436281347;
	public static final int EAN8_5CHAR_ADDENDA = 436281348;
	
	public static final int EAN13 = 436285441;
	public static final int EAN13_2CHAR_ADDENDA = 436285443;
	public static final int EAN13_5CHAR_ADDENDA = 436285444;
	public static final int EAN13_ISBN = 436285447;
	
	public static final int CODE128 = 436289537;
	public static final int GS1_128 = 436293633;
	public static final int C128_ISBT = 436289541;
	
	public static final int CODE39 = 436297729;
	
	public static final int COUPON_CODE = 436232193;
	
	public static final int TRIOPTIC = 436305921;
	
	public static final int I25 = 436310017;
	
	public static final int S25 = 436314113;
	
	public static final int IATA25 = 436318209;
	
	public static final int M25 = 436322305;
	
	public static final int CODE93 = 436326401;
	
	public static final int CODE11 = 436330497;
	
	public static final int CODABAR = 436334593;
	
	public static final int TELEPEN = 436338689;
	
	public static final int MSI = 436342785;
	
	public static final int RSS_14 = 436346881;
	
	public static final int RSS_LIMITED = 436346882;
	
	public static final int RSS_EXPANDED = 436346883;
	
	public static final int CODABLOCK_F = 436350977;
	
	public static final int PDF417 = 436355073;
	
	public static final int MICROPDF = 436359169;
	
	public static final int COMPOSITE = 436363265;
	
	public static final int COMPOSITE_WITH_UPC = 436363268;
	
	/**
	 * enableSymbology writes 3 to this key rather than 1, as it does for DATAMATRIX.
	 * DATAMATRIX_RECTANGLE falls to the default and gets 1.
	 */
	public static final int AZTEC = 436367361;
	
	/**
	 * enableSymbology writes 127 here. For example, enableSymbology(MAXICODE) calls
	 * SetProperty(436371457, 127).
	 */
	public static final int MAXICODE = 436371457;
	
	public static final int DATAMATRIX = 436375553;
 
	public static final int DATAMATRIX_RECTANGLE = 1073808386;
	
	/**
	 * enableSymbology writes 15 here, and any nonzero value read back later reports QR as enabled.
	 */
	public static final int QR = 436379649;
 
	public static final int NEC25 = 436400129;
	
	public static final int GRID = 437649409;
	
	public static final int DOT = 437653505;
	
	public static final int HANXIN = 436383745;
	
	public static final int HK25  = 436387841;

	public static final int KOREA_POST = 437256193;

	public static final int OCR = 436391937;
	
	/**
	 * enableSymbology(POSTAL_GROUP_4) stores 4 in the shared postal property.
	 * isSymbologyEnabled(POSTAL_GROUP_4) is then true and POSTAL_GROUP_5 is false.
	 * disableSymbology with any group in 1 to 30 writes 0, which clears whichever group is active.
	 */
	public static final int POSTAL_GROUP_1 = 1;
	public static final int POSTAL_GROUP_2 = 2;
	public static final int POSTAL_GROUP_3 = 3;
	public static final int POSTAL_GROUP_4 = 4;
	public static final int POSTAL_GROUP_5 = 5;
	public static final int POSTAL_GROUP_6 = 6;
	public static final int POSTAL_GROUP_7 = 7;
	public static final int POSTAL_GROUP_8 = 8;
	public static final int POSTAL_GROUP_9 = 9;
	public static final int POSTAL_GROUP_10 = 10;
	public static final int POSTAL_GROUP_11 = 11;
	public static final int POSTAL_GROUP_12 = 12;
	public static final int POSTAL_GROUP_13 = 13;
	public static final int POSTAL_GROUP_14 = 14;
	public static final int POSTAL_GROUP_15 = 15;
	public static final int POSTAL_GROUP_16 = 16;
	public static final int POSTAL_GROUP_17 = 17;
	public static final int POSTAL_GROUP_18 = 18;
	public static final int POSTAL_GROUP_19 = 19;
	public static final int POSTAL_GROUP_20 = 20;
	public static final int POSTAL_GROUP_21 = 21;
	public static final int POSTAL_GROUP_22 = 22;
	public static final int POSTAL_GROUP_23 = 23;
	public static final int POSTAL_GROUP_24 = 24;
	public static final int POSTAL_GROUP_25 = 25;
	public static final int POSTAL_GROUP_26 = 26;
	public static final int POSTAL_GROUP_27 = 27;
	public static final int POSTAL_GROUP_28 = 28;
	public static final int POSTAL_GROUP_29 = 29;
	public static final int POSTAL_GROUP_30 = 30;

	/**
	 * Lists all 50 non-postal symbology constants declared above and leaves out the postal groups
	 * and menu flags. Passing it to enableSymbology enables each type with its own value.
	 */
	public static final int[] SYMS = {UPCA, 
			UPCA_2CHAR_ADDENDA,
			UPCA_5CHAR_ADDENDA, 
			UPCE0, 
			UPCE1, 
			UPCE_EXPAND, 
			UPCE_2CHAR_ADDENDA,
			UPCE_5CHAR_ADDENDA, 
			EAN8, 
			EAN8_2CHAR_ADDENDA,  
			EAN8_5CHAR_ADDENDA, 
			EAN13, 
			EAN13_2CHAR_ADDENDA,
			EAN13_5CHAR_ADDENDA, 
			EAN13_ISBN,
			CODE128, 
			GS1_128, 
			C128_ISBT, 
			CODE39, 
			COUPON_CODE, 
			TRIOPTIC, 
			I25, 
			S25, 
			IATA25, 
			M25, 
			CODE93, 
			CODE11, 
			CODABAR, 
			TELEPEN, 
			MSI, 
			RSS_14, 
			RSS_LIMITED, 
			RSS_EXPANDED, 
			CODABLOCK_F, 
			PDF417, 
			MICROPDF, 
			COMPOSITE, 
			COMPOSITE_WITH_UPC, 
			AZTEC,
			MAXICODE, 
			DATAMATRIX, 
			DATAMATRIX_RECTANGLE, 
			QR,
			NEC25,
			HANXIN,
			HK25,
			KOREA_POST,
			OCR,
			GRID,
			DOT
			};	
}
