/*
 * Presents a plain XmlPullParser as an XmlResourceParser, so a parser reading an ordinary stream
 * can be returned where resource XML is expected. Pull-parser methods forward unchanged to the
 * wrapped parser, so the wrapper and the wrapped object share one position and one event state,
 * and any exception passes straight through. Typed attribute getters go through an AttributeSet
 * view that is built from the wrapped parser on each call. close() leaves the wrapped parser
 * untouched.
 */
package mobi.evvanix.plugins.debugger.cordova;

import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DummyXmlResourceParserImpl implements XmlResourceParser {
    /**
     * Every call reads from and advances this parser; the wrapper keeps no state of its own.
     */
    private final XmlPullParser mOriginal;

    /**
     * No copy is made, so advancing the wrapper advances this same parser object, and the reverse
     * also holds.
     */
    public DummyXmlResourceParserImpl(XmlPullParser original) {
        mOriginal = original;
    }

    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
        mOriginal.defineEntityReplacementText(entityName, replacementText);
    }

    @Override
    public int getAttributeCount() {
        // Counts the attributes of the current START_TAG, and XmlPullParser returns -1 on other
        // events. The index-based getters accept 0 up to this count minus one.
        return mOriginal.getAttributeCount();
    }

    @Override
    public String getAttributeName(int index) {
        return mOriginal.getAttributeName(index);
    }

    @Override
    public String getAttributeNamespace(int index) {
        return mOriginal.getAttributeNamespace(index);
    }

    @Override
    public String getAttributePrefix(int index) {
        return mOriginal.getAttributePrefix(index);
    }

    @Override
    public String getAttributeType(int index) {
        return mOriginal.getAttributeType(index);
    }

    @Override
    public String getAttributeValue(int index) {
        return mOriginal.getAttributeValue(index);
    }

    @Override
    public String getAttributeValue(String namespace, String name) {
        // Looks up an attribute by namespace and name. XmlPullParser returns null when the current
        // tag has no such attribute.
        return mOriginal.getAttributeValue(namespace, name);
    }

    @Override
    public int getColumnNumber() {
        return mOriginal.getColumnNumber();
    }

    @Override
    public int getDepth() {
        return mOriginal.getDepth();
    }

    @Override
    public int getEventType() throws XmlPullParserException {
        // Reports the current event without moving the parser; right after setInput this is
        // START_DOCUMENT.
        return mOriginal.getEventType();
    }

    @Override
    public boolean getFeature(String name) {
        return mOriginal.getFeature(name);
    }

    @Override
    public String getInputEncoding() {
        return mOriginal.getInputEncoding();
    }

    @Override
    public int getLineNumber() {
        return mOriginal.getLineNumber();
    }

    @Override
    public String getName() {
        return mOriginal.getName();
    }

    @Override
    public String getNamespace() {
        return mOriginal.getNamespace();
    }

    @Override
    public String getNamespace(String prefix) {
        return mOriginal.getNamespace(prefix);
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {
        return mOriginal.getNamespaceCount(depth);
    }

    @Override
    public String getNamespacePrefix(int pos) throws XmlPullParserException {
        return mOriginal.getNamespacePrefix(pos);
    }

    @Override
    public String getNamespaceUri(int pos) throws XmlPullParserException {
        return mOriginal.getNamespaceUri(pos);
    }

    @Override
    public String getPositionDescription() {
        return mOriginal.getPositionDescription();
    }

    @Override
    public String getPrefix() {
        return mOriginal.getPrefix();
    }

    @Override
    public Object getProperty(String name) {
        return mOriginal.getProperty(name);
    }

    @Override
    public String getText() {
        return mOriginal.getText();
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        // Following XmlPullParser, holderForStartAndLength receives the start offset at index 0
        // and the length at index 1 of the text within the returned array.
        return mOriginal.getTextCharacters(holderForStartAndLength);
    }

    @Override
    public boolean isAttributeDefault(int index) {
        return mOriginal.isAttributeDefault(index);
    }

    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {
        return mOriginal.isEmptyElementTag();
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {
        return mOriginal.isWhitespace();
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        // next(), nextTag(), nextText() and nextToken() all move the one shared parser, so reads
        // through the wrapper and through the original parser interleave.
        return mOriginal.next();
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {
        return mOriginal.nextTag();
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {
        // On a START_TAG, reads the text up to the matching END_TAG and leaves the parser on that
        // END_TAG.
        return mOriginal.nextText();
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {
        return mOriginal.nextToken();
    }

    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException when the current event does not match type. A null
        // namespace or null name matches any value.
        mOriginal.require(type, namespace, name);
    }

    @Override
    public void setFeature(String name, boolean state) throws XmlPullParserException {
        mOriginal.setFeature(name, state);
    }

    @Override
    public void setInput(Reader in) throws XmlPullParserException {
        // Resets the wrapped parser onto new input, and the holder of the original parser sees
        // that change too.
        mOriginal.setInput(in);
    }

    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        mOriginal.setInput(inputStream, inputEncoding);
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {
        mOriginal.setProperty(name, value);
    }

    /**
     * The wrapper can still be used after close(), since neither the parser nor its input is
     * released here.
     */
    @Override
    public void close() {
        //do nothing
    }

    // TODO don't call this method every time
    private AttributeSet attr() {
        // Xml.asAttributeSet wraps the parser in an AttributeSet that reads the current tag's
        // attributes. A new view is made for every typed getter call, and it reflects whatever tag
        // the parser is on at that moment.
        return Xml.asAttributeSet(mOriginal);
    }

    @Override
    public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
        // The typed getters parse the raw attribute string and return defaultValue when the
        // attribute is not found.
        return attr().getAttributeBooleanValue(index, defaultValue);
    }

    @Override
    public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
        return attr().getAttributeBooleanValue(namespace, attribute, defaultValue);
    }

    @Override
    public float getAttributeFloatValue(int index, float defaultValue) {
        return attr().getAttributeFloatValue(index, defaultValue);
    }

    @Override
    public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
        return attr().getAttributeFloatValue(namespace, attribute, defaultValue);
    }

    @Override
    public int getAttributeIntValue(int index, int defaultValue) {
        return attr().getAttributeIntValue(index, defaultValue);
    }

    @Override
    public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
        return attr().getAttributeIntValue(namespace, attribute, defaultValue);
    }

    @Override
    public int getAttributeListValue(int index, String[] options, int defaultValue) {
        // Returns the position of the attribute's value within options, or defaultValue when the
        // value is not found. For example, value "b" with options {"a","b"} gives 1.
        return attr().getAttributeListValue(index, options, defaultValue);
    }

    @Override
    public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
        return attr().getAttributeListValue(namespace, attribute, options, defaultValue);
    }

    @Override
    public int getAttributeNameResource(int index) {
        return attr().getAttributeNameResource(index);
    }

    @Override
    public int getAttributeResourceValue(int index, int defaultValue) {
        return attr().getAttributeResourceValue(index, defaultValue);
    }

    @Override
    public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
        return attr().getAttributeResourceValue(namespace, attribute, defaultValue);
    }

    @Override
    public int getAttributeUnsignedIntValue(int index, int defaultValue) {
        return attr().getAttributeUnsignedIntValue(index, defaultValue);
    }

    @Override
    public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
        return attr().getAttributeUnsignedIntValue(namespace, attribute, defaultValue);
    }

    /**
     * The class, id and style getters read the attributes of those names on the current tag,
     * through the same AttributeSet view.
     */
    @Override
    public String getClassAttribute() {
        return attr().getClassAttribute();
    }

    @Override
    public String getIdAttribute() {
        return attr().getIdAttribute();
    }

    @Override
    public int getIdAttributeResourceValue(int defaultValue) {
        return attr().getIdAttributeResourceValue(defaultValue);
    }

    @Override
    public int getStyleAttribute() {
        return attr().getStyleAttribute();
    }
}
