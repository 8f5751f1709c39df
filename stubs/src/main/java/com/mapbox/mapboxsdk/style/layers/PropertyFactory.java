// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

/** Builds layer properties under their style names (icon-image, text-size, ...). */
public final class PropertyFactory {
    private PropertyFactory() { }
    /**
     * Mapbox returns layout or paint subclasses of PropertyValue, while this stub builds the plain
     * class for every property.
     */
    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<String> iconOffsetXPerc(String value) { return new PropertyValue<>("icon-offset-x-perc", value); }
    public static PropertyValue<String> iconOffsetYPerc(String value) { return new PropertyValue<>("icon-offset-y-perc", value); }
    public static PropertyValue<Float> iconPadding(Float value) { return new PropertyValue<>("icon-padding", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
    public static PropertyValue<Boolean> iconOptional(Boolean value) { return new PropertyValue<>("icon-optional", value); }
    public static PropertyValue<Boolean> textOptional(Boolean value) { return new PropertyValue<>("text-optional", value); }
    public static PropertyValue<String> iconAngle(String value) { return new PropertyValue<>("icon-angle", value); }
    public static PropertyValue<String> iconRotationAlignment(String value) { return new PropertyValue<>("icon-rotation-alignment", value); }
    public static PropertyValue<String> textField(String value) { return new PropertyValue<>("text-field", value); }
    public static PropertyValue<String> textFormat(String value) { return new PropertyValue<>("text-format", value); }
    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) { return new PropertyValue<>("text-allow-overlap", value); }
    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) { return new PropertyValue<>("text-ignore-placement", value); }
    public static PropertyValue<Boolean> disableIntlVertChar(Boolean value) { return new PropertyValue<>("disable-intl-vert-char", value); }
    /**
     * Mapbox turns a color int into an rgba string and returns PropertyValue<String>, but this
     * stub keeps the raw int as PropertyValue<Integer>; textColor, circleColor and lineColor
     * differ from Mapbox in the same way.
     */
    public static PropertyValue<Integer> textHaloColor(int value) { return new PropertyValue<>("text-halo-color", value); }
    public static PropertyValue<Float> textHaloWidth(Float value) { return new PropertyValue<>("text-halo-width", value); }
    public static PropertyValue<Integer> textColor(int value) { return new PropertyValue<>("text-color", value); }
    public static PropertyValue<String[]> textFont(String[] value) { return new PropertyValue<>("text-font", value); }
    public static PropertyValue<Float> textSize(Float value) { return new PropertyValue<>("text-size", value); }
    public static PropertyValue<Float[]> textOffset(Float[] value) { return new PropertyValue<>("text-offset", value); }
    public static PropertyValue<Integer> circleColor(int value) { return new PropertyValue<>("circle-color", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>("circle-stroke-width", value); }
    public static PropertyValue<Integer> lineColor(int value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }
    public static PropertyValue<String> linePattern(String value) { return new PropertyValue<>("line-pattern", value); }
    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
}
