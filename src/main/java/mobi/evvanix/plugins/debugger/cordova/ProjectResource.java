/*
 * Substitutes a project's own config.xml file for the app's packaged config resource. The
 * constructor resolves the id of the xml resource named config. getXml serves that one id from the
 * file at configXmlPath, wrapped as an XmlResourceParser, while every other id and every failure
 * falls back to the packaged resource. The file is checked by parsing its first event before a
 * second stream over it is given to the returned parser.
 */
package mobi.evvanix.plugins.debugger.cordova;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.debug.BaseDebugActivity;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.util.TextFileUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProjectResource extends Resources {
    /**
     * Zero means no config resource was found, and then getXml never substitutes.
     */
    private int configId = 0;
    private Context context;
    private String configXmlPath;

    public ProjectResource(
                Context context,
                AssetManager assets,
                DisplayMetrics metrics,
                Configuration config,
                String configXmlPath) {
        super(assets, metrics, config);
        this.context = context;
        this.configXmlPath = configXmlPath;

        // getIdentifier returns 0 when there is no match. The lookup therefore tries
        // BaseDebugActivity's Java package first, then the context's package name.
        this.configId = this.getIdentifier("config", "xml", BaseDebugActivity.class.getPackage().getName());

        if (this.configId == 0) {
            this.configId = this.getIdentifier("config", "xml", context.getPackageName());
        }
    }

    private Reader getConfigXmlReader()
    {

        Reader reader = null;

        // An empty path, a missing file, or a file that fails validation each show the same toast
        // and yield null, which makes getXml keep the packaged resource. Only the invalid-file
        // case logs nothing.
        if (this.configXmlPath.isEmpty()){

            DebuggerLog.e("Config.xml missing!, confirm getConfigXmlPath()");

            Toast.makeText(this.context ,R.string.monacad_alert_message_config_file_missing, Toast.LENGTH_LONG).show();
            return null;

        } else {

            File configXmlFile = new File(this.configXmlPath);

            if (configXmlFile.exists()) {
                // The file is opened twice. The validation consumes and closes the first
                // BOM-stripped stream, so a fresh stream backs the returned reader.
                if ( isValidConfigXmlFile( TextFileUtil.getInputStreamWithoutBOM(configXmlFile) ) ) {
                    reader = new InputStreamReader(TextFileUtil.getInputStreamWithoutBOM(configXmlFile));
                } else {
                    Toast.makeText(this.context ,R.string.monacad_alert_message_config_file_missing, Toast.LENGTH_LONG).show();
                }
            } else {
                DebuggerLog.e("Config.xml missing!! :" + this.configXmlPath);
                Toast.makeText(this.context ,R.string.monacad_alert_message_config_file_missing, Toast.LENGTH_LONG).show();
                return null;
            }
        }

        return reader;
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {

        if (configId == 0 || id != configId) {
            // ID not matched or no replacement
            return super.getXml(id);
        }

        try {

            // replacement

            Reader reader = getConfigXmlReader();

            if (reader == null) {
                DebuggerLog.e("failed to replace config.xml");
                DebuggerLog.e("reader is null");
                return super.getXml(id);
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(reader);

            DebuggerLog.d("config.xml is replaced by project");
            // The wrapper lets a stream-reading parser be returned where Resources promises an
            // XmlResourceParser.
            return new DummyXmlResourceParserImpl(xmlPullParser);
        } catch (XmlPullParserException e) {
            DebuggerLog.e("failed to replace config.xml");
            DebuggerLog.e(e.getMessage());
            // Only a failure of setInput reaches this catch, and the packaged config is returned
            // instead.
            return super.getXml(id);
        }

    }

    /**
     * Treats the file as valid when a namespace-aware parser can advance once past its start
     * without an exception. The stream is closed in every case.
     */
    private boolean isValidConfigXmlFile( FileInputStream configXmlFileStream){

        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);

            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput( new InputStreamReader(configXmlFileStream));

            // check is end of document
            if( xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT){
                 // Right after setInput the event is START_DOCUMENT, so this next() is what
                 // actually reads the file. An XmlPullParserException or IOException from it leads
                 // to false.
                 xmlPullParser.next();
                 return true;
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                configXmlFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
