package com.emc.pdf.api.config.fonts;

/**
 * Gives the fonts that PDF renderings may use; the D2 font configuration implements it.
 */
public interface IFontConfigManager
{
}
