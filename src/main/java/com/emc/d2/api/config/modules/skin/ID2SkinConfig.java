package com.emc.d2.api.config.modules.skin;

import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.modules.ID2ModuleConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The d2 skin configuration
 */
public interface ID2SkinConfig extends ID2ModuleConfig {
    /** The name of the object type for those configs. */
    final static String D2_SKIN_CONFIG = "d2_skin_config";

    /**
     * Attribute name for the dialog tab type. The methods getDialogTabType and setDialogTabType
     * read and write this value.
     */
    final static String DIALOG_TAB_TYPE = "dialog_tab_type";

    /**
     * Attribute name for the dialog border type, behind getDialogBorderType and
     * setDialogBorderType.
     */
    final static String DIALOG_BORDER_TYPE = "dialog_border_type";

    /**
     * Attribute name for the dialog background color type. Like HEADER_COLOR_TYPE and
     * MENU_COLOR_TYPE, it chooses which of the color, gradient or image attributes that follow
     * apply.
     */
    final static String DIALOG_COLOR_TYPE = "dialog_color_type";

    /**
     * Dialog background color, used when the dialog color type selects a single color.
     */
    final static String DIALOG_COLOR = "dialog_color";

    /**
     * Dialog gradient start color. It is read together with the end color and orientation when the
     * color type is a gradient.
     */
    final static String DIALOG_GRADIENT_START = "dialog_gradient_start";

    /**
     * Dialog gradient end color. It pairs with DIALOG_GRADIENT_START.
     */
    final static String DIALOG_GRADIENT_END = "dialog_gradient_end";

    /**
     * Dialog gradient angle. It is stored as a String, like every other skin value here, so no
     * numeric range is enforced at this level.
     */
    final static String DIALOG_GRADIENT_ORIENTATION = "dialog_gradient_orientation";

    /**
     * The Doclist completion, details view title section background color type
     */
    final static String HEADER_COLOR_TYPE = "header_color_type";
    /**
     * The Doclist completion, details view title section background color
     */
    final static String HEADER_COLOR = "header_color";
    /**
     * The Doclist completion, details view title section background image, if
     * the HEADER_COLOR_TYPE is "image"
     */
    final static String HEADER_BACKGROUND_IMAGE = "header_background_image";

    /**
     * The Doclist completion, details view title section logo image, if the
     * HEADER_COLOR_TYPE is "image"
     */
    final static String HEADER_LOGO_IMAGE = "header_logo_image";
    /**
     * The Doclist completion, details view title section gradient start color,
     * if the HEADER_COLOR_TYPE is "gradient"
     */
    final static String HEADER_GRADIENT_START = "header_gradient_start";
    /**
     * The Doclist completion, details view title section gradient end color, if
     * the HEADER_COLOR_TYPE is "gradient"
     */
    final static String HEADER_GRADIENT_END = "header_gradient_end";

    /**
     * Attribute names for the per-format icon lists, reached through the getIconFormat* count,
     * index and find methods. Images and labels are kept as separate attributes.
     */
    final static String ICON_FORMAT_IMAGE = "icon_format_image";
    final static String ICON_FORMAT_LABEL = "icon_format_label";

    /**
     * Attribute names for the per-type icon lists, reached through the getIconType* count, index
     * and find methods.
     */
    final static String ICON_TYPE_IMAGE = "icon_type_image";
    final static String ICON_TYPE_LABEL = "icon_type_label";

    /**
     * The Doclist completion, details view title section gradient angle, if the
     * HEADER_COLOR_TYPE is "gradient"
     */
    final static String HEADER_GRADIENT_ORIENTATION = "header_gradient_orientation";

    /**
     * Attribute name for the selection color, behind getSelectionColor and setSelectionColor.
     */
    final static String SELECTION_COLOR = "selection_color";

    /**
     * Attribute name for the color of the blur drawn around the selection.
     */
    final static String SELECTION_BLUR_COLOR = "selection_blur_color";

    /**
     * Attribute name for the border color of the detailed view panel, behind
     * getSelectionBorderColor.
     */
    final static String SELECTION_BORDER_COLOR = "selection_border_color";

    /**
     * Five priority colors, one attribute per level, from lowest to highest. Each level has its
     * own getter and setter pair.
     */
    final static String PRIORITY_COLOR_LOWEST = "priority_color_lowest";

    final static String PRIORITY_COLOR_LOW = "priority_color_low";

    final static String PRIORITY_COLOR_NORMAL = "priority_color_normal";

    final static String PRIORITY_COLOR_HIGH = "priority_color_high";

    final static String PRIORITY_COLOR_HIGHEST = "priority_color_highest";

    /**
     * The menu color type: color, gradient or image
     */
    final static String MENU_COLOR_TYPE = "menu_color_type";

    /**
     * The menu color
     */
    final static String MENU_COLOR = "menu_color";

    /**
     * The menu gradient start color
     */
    final static String MENU_GRADIENT_START = "menu_gradient_start";

    /**
     * The menu gradient end color
     */
    final static String MENU_GRADIENT_END = "menu_gradient_end";

    /**
     * The menu gradient angle
     */
    final static String MENU_GRADIENT_ORIENTATION = "menu_gradient_orientation";

    /**
     * Values for the *_COLOR_TYPE attributes. They decide whether the single color, the gradient
     * start, end and orientation, or the image attributes apply. A change here must match the
     * stored values.
     */
    final static String COLOR_TYPE_SINGLE = "single";
    final static String COLOR_TYPE_GRADIENT = "gradient";
    final static String COLOR_TYPE_IMAGE = "image";

    /**
     * Read the style
     *
     * @param sStyle The requested style name
     * @return the style
     * @throws DfException
     */
    String getStyle(String sStyle) throws DfException;

    /**
     * Read all style. Returns a Map containing objects associated to style
     * names (String).
     *
     * @return the styles
     * @throws DfException
     */
    Map<String, Serializable> getAllStyles() throws DfException;

    /**
     * @return the dialog tab type
     * @throws DfException
     */
    String getDialogTabType() throws DfException;

    /**
     * @return the dialog border type
     * @throws DfException
     */
    String getDialogBorderType() throws DfException;

    /**
     * @return the dialog background color type
     * @throws DfException
     */
    String getDialogBackgroundColorType() throws DfException;

    /**
     * @return the dialog background color
     * @throws DfException
     */
    String getDialogBackgroundColor() throws DfException;

    /**
     * @return the dialog background gradient start color
     * @throws DfException
     */
    String getDialogBackgroundGradientStart() throws DfException;

    /**
     * @return the dialog background gradient end color
     * @throws DfException
     */
    String getDialogBackgroundGradientEnd() throws DfException;

    /**
     * @return the dialog background gradient angle
     * @throws DfException
     */
    String getDialogBackgroundGradientOrientation() throws DfException;

    /**
     * Get the DoclistHeader title color type
     *
     * @throws DfException
     */
    String getDoclistHeaderColorType() throws DfException;

    /**
     * Get the DoclistHeader color
     *
     * @throws DfException
     */
    String getDoclistHeaderColor() throws DfException;

    /**
     * Get the DoclistHeader title background image url
     *
     * @throws DfException
     */
    String getDoclistHeaderImage() throws DfException;

    /**
     * @throws DfException
     */
    String getDoclistHeaderLogo() throws DfException;

    /**
     * Header gradient start color, used when HEADER_COLOR_TYPE is "gradient".
     */
    String getDoclistHeaderGradientStart() throws DfException;

    /**
     * Header gradient end color. It pairs with getDoclistHeaderGradientStart.
     */
    String getDoclistHeaderGradientEnd() throws DfException;

    /**
     * Header gradient angle, returned as a String.
     */
    String getDoclistHeaderGradientOrientation() throws DfException;

    /**
     * @return the selection color
     * @throws DfException
     */
    String getSelectionColor() throws DfException;

    /**
     * @return the color of the blur around selection
     * @throws DfException
     */
    String getSelectionBlurColor() throws DfException;

    /**
     * @return the border color of the detailled view panel
     * @throws DfException
     */
    String getSelectionBorderColor() throws DfException;

    /**
     * @return the menu color type (single color, gradient or image)
     * @throws DfException
     */
    String getMenuColorType() throws DfException;

    /**
     * @return the menu single color
     * @throws DfException
     */
    String getMenuColor() throws DfException;

    /**
     * @return the menu gradient start color
     * @throws DfException
     */
    String getMenuGradientStart() throws DfException;

    /**
     * @return the menu gradient end color
     * @throws DfException
     */
    String getMenuGradientEnd() throws DfException;

    /**
     * @return the menu gradient angle
     * @throws DfException
     */
    String getMenuGradientOrientation() throws DfException;

    /**
     * @return the lowest priority color
     * @throws DfException
     */
    String getPriorityColorLowest() throws DfException;

    /**
     * @return the low priority color
     * @throws DfException
     */
    String getPriorityColorLow() throws DfException;

    /**
     * @return the normal priority color
     * @throws DfException
     */
    String getPriorityColorNormal() throws DfException;

    /**
     * @return the high priority color
     * @throws DfException
     */
    String getPriorityColorHigh() throws DfException;

    /**
     * @return the highest priority color
     * @throws DfException
     */
    String getPriorityColorHighest() throws DfException;

    /**
     * Number of entries in the format image list. It bounds the index passed to
     * getIconFormatImage.
     */
    int getIconFormatImageCount() throws DfException;

    /**
     * Format image entry at the given position, which is expected to be below
     * getIconFormatImageCount.
     */
    String getIconFormatImage(int index) throws DfException;

    /**
     * Looks up a format's position in the format image list, for use with getIconFormatImage.
     */
    int findFormatImage(String format) throws DfException;

    /**
     * Number of entries in the format label list. It bounds the index passed to
     * getIconFormatLabel.
     */
    int getIconFormatLabelCount() throws DfException;

    /**
     * Format label entry at the given position, which is expected to be below
     * getIconFormatLabelCount.
     */
    String getIconFormatLabel(int index) throws DfException;

    /**
     * Looks up a format's position in the format label list.
     */
    int findFormatLabel(String format) throws DfException;

    /**
     * Number of entries in the type image list. It bounds the index passed to getIconTypeImage.
     */
    int getIconTypeImageCount() throws DfException;

    /**
     * Type image entry at the given position, which is expected to be below getIconTypeImageCount.
     */
    String getIconTypeImage(int index) throws DfException;

    /**
     * Looks up an object type's position in the type image list.
     */
    int findTypeImage(String type) throws DfException;

    /**
     * Number of entries in the type label list. It bounds the index passed to getIconTypeLabel.
     */
    int getIconTypeLabelCount() throws DfException;

    /**
     * Type label entry at the given position, which is expected to be below getIconTypeLabelCount.
     */
    String getIconTypeLabel(int index) throws DfException;

    /**
     * Looks up an object type's position in the type label list.
     */
    int findTypeLabel(String type) throws DfException;


    /**
     * @param sTabType the dialog tab type to be set
     * @throws DfException
     */
    void setDialogTabType(String sTabType) throws DfException;

    /**
     * @param sBorderType the dialog border type to be set
     * @throws DfException
     */
    void setDialogBorderType(String sBorderType) throws DfException;

    /**
     * @param sColorType the dialog background color type to be set
     * @throws DfException
     */
    void setDialogBackgroundColorType(String sColorType) throws DfException;

    /**
     * @param sColor the dialog background color to be set
     * @throws DfException
     */
    void setDialogBackgroundColor(String sColor) throws DfException;

    /**
     * @param sGradientStart the dialog background gradient start color to be
     *                       set
     * @throws DfException
     */
    void setDialogBackgroundGradientStart(String sGradientStart) throws DfException;

    /**
     * @param sGradientEnd the dialog background gradient end color to be set
     * @throws DfException
     */
    void setDialogBackgroundGradientEnd(String sGradientEnd) throws DfException;

    /**
     * @param sOrientation the dialog background gradient angle to be set
     * @throws DfException
     */
    void setDialogBackgroundGradientOrientation(String sOrientation) throws DfException;

    /**
     * Set the DoclistHeader title color type
     *
     * @param sColorType title color type.
     * @throws DfException
     */
    void setDoclistHeaderColorType(String sColorType) throws DfException;

    /**
     * Set the DoclistHeader color
     *
     * @param sColor title color.
     * @throws DfException
     */
    void setDoclistHeaderColor(String sColor) throws DfException;

    /**
     * Set the DoclistHeader title image url
     *
     * @param sImage title image url.
     * @throws DfException
     */
    void setDoclistHeaderImage(String sImage) throws DfException;

    /**
     * @param sLogo the logo url to be set
     * @throws DfException
     */
    void setDoclistHeaderLogo(String sLogo) throws DfException;

    /**
     * @param sGradientStart the header background gradient start color to be
     *                       set
     * @throws DfException
     */
    void setDoclistHeaderGradientStart(String sGradientStart) throws DfException;

    /**
     * @param sGradientEnd the header background gradient end color to be set
     * @throws DfException
     */
    void setDoclistHeaderGradientEnd(String sGradientEnd) throws DfException;

    /**
     * @param sOrientation the header background gradient angle to be set
     * @throws DfException
     */
    void setDoclistHeaderGradientOrientation(String sOrientation) throws DfException;

    /**
     * @param sColor the selection color to be set
     * @throws DfException
     */
    void setSelectionColor(String sColor) throws DfException;

    /**
     * @param sColor the color of the blur around selection to be set
     * @throws DfException
     */
    void setSelectionBlurColor(String sColor) throws DfException;

    /**
     * @param sColor the border color of the detailled view panel to be set
     * @throws DfException
     */
    void setSelectionBorderColor(String sColor) throws DfException;

    /**
     * @param sColorType the menu color type (single color, gradient or image),
     *                   to be set
     * @throws DfException
     */
    void setMenuColorType(String sColorType) throws DfException;

    /**
     * @param sColor the menu single color to be set
     * @throws DfException
     */
    void setMenuColor(String sColor) throws DfException;

    /**
     * @param sGradientStart the menu gradient start color to be set
     * @throws DfException
     */
    void setMenuGradientStart(String sGradientStart) throws DfException;

    /**
     * @param sGradientEnd the menu gradient end color to be set
     * @throws DfException
     */
    void setMenuGradientEnd(String sGradientEnd) throws DfException;

    /**
     * @param sOrientation the menu gradient angle to be set
     * @throws DfException
     */
    void setMenuGradientOrientation(String sOrientation) throws DfException;

    /**
     * @param sColor the lowest priority color to be set
     * @throws DfException
     */
    void setPriorityColorLowest(String sColor) throws DfException;

    /**
     * @param sColor the low priority color to be set
     * @throws DfException
     */
    void setPriorityColorLow(String sColor) throws DfException;

    /**
     * @param sColor the normal priority color to be set
     * @throws DfException
     */
    void setPriorityColorNormal(String sColor) throws DfException;

    /**
     * @param sColor the high priority color to be set
     * @throws DfException
     */
    void setPriorityColorHigh(String sColor) throws DfException;

    /**
     * @param sColor the highest priority color to be set
     * @throws DfException
     */
    void setPriorityColorHighest(String sColor) throws DfException;

    /**
     * Takes raw Lists, so element types are not checked at compile time. Formats and their icons
     * are supplied as two separate lists.
     */
    void setFormatIconValues(List formats, List iconsFormats) throws DfException;

    /**
     * Same shape as setFormatIconValues, but keyed by object type. The raw Lists are unchecked at
     * compile time.
     */
    void setTypeIconValues(List types, List iconsTypes) throws DfException;
}
