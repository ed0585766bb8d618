/*
 * Carries one decoded barcode built by DecodeManager.decode: its raw bytes, length, symbology
 * name, whole-unit decode time and bounds. It also carries seven identifiers unpacked from a
 * native id array. Only the bounds can be replaced after construction.
 */
package com.honeywell.barcode;

public class HSMDecodeResult 
{
	
	private byte[] barcodeByteData = null;
	private String symbology = "";
	private Integer length = 0;
	private Long decodeTime = 0L;
	private BarcodeBounds bounds = null;
	private long symbologyId = 0L;
	private long symbologyExId = 0L;
	private int modifier = 0;
	private int modifierEx = 0;
	private char hhpCodeId = (char) 0;
	private char aimCodeLetter = (char) 0;
	private char aimModifier = (char) 0;

    /**
     * decTime is truncated by the long cast, so 12.9 becomes 12. symIds is unpacked only when it
     * holds exactly seven entries; otherwise every id field keeps its zero default, and the char
     * casts keep the low 16 bits.
     */
    public HSMDecodeResult(byte[] data, int len, String sym, double decTime, BarcodeBounds bnds, long[] symIds)
    {
		barcodeByteData = data;
		length = len;
		symbology = sym;
		decodeTime = (long)decTime;
		bounds = bnds;
		if(symIds.length == 7)
		{
			symbologyId = symIds[0];
			symbologyExId = symIds[1];
			modifier = (int)symIds[2];
			modifierEx = (int)symIds[3];
			hhpCodeId = (char) symIds[4];
			aimCodeLetter = (char) symIds[5];
			aimModifier = (char) symIds[6];
		}
    }

	/**
	 * Bytes are decoded as Windows-1252 when the extended id equals 0x10 and as ISO-8859-1
	 * otherwise; any exception, such as null bytes, yields "".
	 */
	public String getBarcodeData()
	{
		try
		{
			if (symbologyExId == 0x10)
				return new String(barcodeByteData, "WINDOWS-1252");
			else
				return new String(barcodeByteData, "ISO-8859-1");
		}
		catch (Exception e)
		{
		}
		return "";
	}

	public byte[] getBarcodeDataBytes() {
		return barcodeByteData;
	}

	public String getSymbology() {
		return symbology;
	}

	public Integer getBarcodeDataLength() {
		return length;
	}

    public Long getDecodeTime() {
        return decodeTime;
    }

    public BarcodeBounds getBarcodeBounds() {
        return bounds;
    }

    public void setBarcodeBounds(BarcodeBounds barcodeBounds) { bounds = barcodeBounds; }

	public Long getSymbologyId()
	{
		return symbologyId;
	}

	public Long getSymbologyIdEx()
	{
		return symbologyExId;
	}

	public Integer getModifierId()
	{
		return modifier;
	}

	public Integer getModifierExId() {
		return modifierEx;
	}

	public char getCodeId()
	{
		return hhpCodeId;
	}

	public char getAIMCodeLetter() { return aimCodeLetter; }

	public char getAIMModifier() { return aimModifier; }
}
