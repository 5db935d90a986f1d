/*
 * Holds a snapshot of a Visio paragraph's formatting. The Para constructor reads fourteen
 * properties from an Aspose Para, unwrapping each with getValue, and stores them in boxed fields
 * that the protected accessors expose. The no-argument constructor leaves every field null, so an
 * instance can instead be filled one property at a time through the setters.
 * ParaDifferencesPlaceable carries one of these objects as its parsed differences, and
 * DiagramFormatUtils.getParaInfoFromPlaceable yields one.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Para;

public class DiagramParaFormatInfo
{
	/**
	 * Boxed Integer and Double let each field stay null until a setter runs, which the no-argument
	 * constructor relies on; a primitive field would read as 0 instead.
	 */
	private Integer _bulletInt;
	private Integer _bulletFontInt;
	private Double _bulletFontSizeDouble;
	private String _bulletCustomString;
	/**
	 * Filled from Para.getFlags() in the Para constructor.
	 */
	private Integer _rtlFlagsInteger;
	private Integer _horizontalAlignInt;
	private Double _indentFirstDouble;
	private Double _indentLeftDouble;
	private Double _indentRightDouble;
	private Integer _localizeBulletFontInt;
	private Double _spaceAfterParaDouble;
	private Double _spaceBeforeParaDouble;
	private Double _spaceLineParaDouble;
	private Double _textPosAfterBulletDouble;
	
	/**
	 * Every value goes through its setter. Because the setters are protected and not final, a
	 * subclass override runs during construction. Each Para getter is dereferenced before getValue
	 * is called, so the Para and all fourteen property objects must be non-null or a
	 * NullPointerException is thrown.
	 */
	public DiagramParaFormatInfo(Para para)
	{
		setBulletCustomString(para.getBulletStr().getValue());
		setBulletFontInt(para.getBulletFont().getValue());
		setBulletFontSizeDouble(para.getBulletFontSize().getValue());
		setBulletInt(para.getBullet().getValue());
		setHorizontalAlignInt(para.getHorzAlign().getValue());
		setIndentFirstDouble(para.getIndFirst().getValue());
		setIndentLeftDouble(para.getIndLeft().getValue());
		setIndentRightDouble(para.getIndRight().getValue());
		setLocalizeBulletFontInt(para.getLocalizeBulletFont().getValue());
		setRtlFlagsInteger(para.getFlags().getValue());
		setSpaceAfterParaDouble(para.getSpAfter().getValue());
		setSpaceBeforeParaDouble(para.getSpBefore().getValue());
		setSpaceLineParaDouble(para.getSpLine().getValue());
		setTextPosAfterBulletDouble(para.getTextPosAfterBullet().getValue());
	}
	
	/**
	 * Leaves all fourteen fields null. The setters are protected, so only this package and
	 * subclasses can fill them.
	 */
	public DiagramParaFormatInfo()
	{
	}

	/**
	 * Getters and setters are plain field accesses with no validation or copying. A getter returns
	 * null for any property that was never set.
	 */
	protected String getBulletCustomString()
	{
		return _bulletCustomString;
	}

	protected Integer getBulletFontInt()
	{
		return _bulletFontInt;
	}

	protected Double getBulletFontSizeDouble()
	{
		return _bulletFontSizeDouble;
	}

	protected Integer getBulletInt()
	{
		return _bulletInt;
	}

	protected Integer getHorizontalAlignInt()
	{
		return _horizontalAlignInt;
	}

	protected Double getIndentFirstDouble()
	{
		return _indentFirstDouble;
	}

	protected Double getIndentLeftDouble()
	{
		return _indentLeftDouble;
	}

	protected Double getIndentRightDouble()
	{
		return _indentRightDouble;
	}

	protected Integer getLocalizeBulletFontInt()
	{
		return _localizeBulletFontInt;
	}

	protected Integer getRtlFlagsInteger()
	{
		return _rtlFlagsInteger;
	}

	protected Double getSpaceAfterParaDouble()
	{
		return _spaceAfterParaDouble;
	}

	protected Double getSpaceBeforeParaDouble()
	{
		return _spaceBeforeParaDouble;
	}

	protected Double getSpaceLineParaDouble()
	{
		return _spaceLineParaDouble;
	}

	protected Double getTextPosAfterBulletDouble()
	{
		return _textPosAfterBulletDouble;
	}

	protected void setBulletCustomString(String bulletCustomString)
	{
		_bulletCustomString = bulletCustomString;
	}

	protected void setBulletFontInt(Integer bulletFontInt)
	{
		_bulletFontInt = bulletFontInt;
	}

	protected void setBulletFontSizeDouble(Double bulletFontSizeDouble)
	{
		_bulletFontSizeDouble = bulletFontSizeDouble;
	}

	protected void setBulletInt(Integer bulletInt)
	{
		_bulletInt = bulletInt;
	}

	protected void setHorizontalAlignInt(Integer horizontalAlignInt)
	{
		_horizontalAlignInt = horizontalAlignInt;
	}

	protected void setIndentFirstDouble(Double indentFirstDouble)
	{
		_indentFirstDouble = indentFirstDouble;
	}

	protected void setIndentLeftDouble(Double indentLeftDouble)
	{
		_indentLeftDouble = indentLeftDouble;
	}

	protected void setIndentRightDouble(Double indentRightDouble)
	{
		_indentRightDouble = indentRightDouble;
	}

	protected void setLocalizeBulletFontInt(Integer localizeBulletFontInt)
	{
		_localizeBulletFontInt = localizeBulletFontInt;
	}

	protected void setRtlFlagsInteger(Integer rtlFlagsInteger)
	{
		_rtlFlagsInteger = rtlFlagsInteger;
	}

	protected void setSpaceAfterParaDouble(Double spaceAfterParaDouble)
	{
		_spaceAfterParaDouble = spaceAfterParaDouble;
	}

	protected void setSpaceBeforeParaDouble(Double spaceBeforeParaDouble)
	{
		_spaceBeforeParaDouble = spaceBeforeParaDouble;
	}

	protected void setSpaceLineParaDouble(Double spacelineParaDouble)
	{
		_spaceLineParaDouble = spacelineParaDouble;
	}

	protected void setTextPosAfterBulletDouble(Double textPosAfterBulletDouble)
	{
		_textPosAfterBulletDouble = textPosAfterBulletDouble;
	}
}
