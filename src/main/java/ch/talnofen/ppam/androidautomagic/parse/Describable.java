package ch.talnofen.ppam.androidautomagic.parse;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An element that describes itself in the data file: writeXml writes its settings inside the
 * element that FlowDataXml opened, readXml reads them back up to the matching end tag.
 */
public interface Describable {

    /**
     * forExport is true when writing a file for another device, so local state can be left out.
     */
    void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException;

    /**
     * Reads the settings that writeXml wrote and stops on the end tag of the element. importState
     * holds the import's settings and collects its result; readWidget reads isOverwrite and
     * getResult from it.
     */
    void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException;
}
