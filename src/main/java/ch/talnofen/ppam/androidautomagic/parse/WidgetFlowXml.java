package ch.talnofen.ppam.androidautomagic.parse;

import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.NameComparator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes widgets: one "widget" element each, inside the data file of the widgets or
 * inside an export file next to the flows.
 */
public final class WidgetFlowXml {

    private WidgetFlowXml() {
    }

    /**
     * Writes all widgets of the service, sorted by name.
     */
    public static void exportWidgets(ActionManagerService actionManagerService, OutputStream outputStream) throws IOException {
        XmlSerializer serializer = new IndentedXmlSerializer();
        serializer.setOutput(outputStream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "data");
        // importWidgets never reads this attribute; it only looks for widget elements.
        serializer.attribute("", "version", "1.38.0");
        List<Widget> widgets = new ArrayList<Widget>(actionManagerService.getWidgets().values());
        // The map's iteration order is arbitrary. Sorting by name writes the same file for the
        // same widgets, so saves can be compared.
        Collections.sort(widgets, new NameComparator());
        for (Widget widget : widgets) {
            // forExport is false because this file stays on the device, so local state is written
            // too.
            writeWidget(actionManagerService, serializer, widget, false);
        }
        serializer.endTag("", "data");
        serializer.endDocument();
        // Buffered output is pushed to the stream here; closing the stream is left to the caller.
        serializer.flush();
    }

    /**
     * Loads the widgets file into the service; actions the widgets refer to must be loaded first.
     */
    public static void importWidgets(ActionManagerService actionManagerService, InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // UTF-8 matches the encoding exportWidgets writes.
        parser.setInput(new BufferedInputStream(stream, 8192), "UTF-8");
        ImportState importState = new ImportState();
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // Other elements, including the data root, are skipped. readXml consumes the widget up
            // to its end tag, so the loop goes on after it.
            if (eventType == XmlPullParser.START_TAG && "widget".equals(parser.getName())) {
                readWidget(actionManagerService, parser, importState);
            }
        }
    }

    /**
     * The serializer must be inside an open element such as data. The widget element is opened and
     * closed here around writeXml, as Describable expects.
     */
    public static void writeWidget(ActionManagerService actionManagerService, XmlSerializer serializer, Widget widget, boolean forExport) throws IOException {
        serializer.startTag("", "widget");
        widget.writeXml(actionManagerService, serializer, forExport);
        serializer.endTag("", "widget");
    }

    /**
     * Reads one widget. While importing, a widget whose name is taken is kept out unless the
     * import overwrites, the same rule as for flows.
     */
    public static void readWidget(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // The name stays empty until readXml sets it from the file.
        Widget widget = new Widget("");
        widget.readXml(actionManagerService, parser, importState);

        // The clash check uses the name just read, so it can only run after the whole element has
        // been read.
        Widget existingWidget = actionManagerService.getWidgets().get(widget.getName());
        if (existingWidget == null) {
            actionManagerService.addWidget(widget);
            importState.getResult().getImportedWidgets().add(widget.getName());
        } else if (importState.isOverwrite()) {
            // Removed first so the old widget's alarm is unregistered. addWidget alone would
            // replace the map entry but leave the old alarm registered.
            actionManagerService.removeWidget(existingWidget);
            actionManagerService.addWidget(widget);
            importState.getResult().getImportedWidgets().add(widget.getName());
        } else {
            importState.getResult().getExistingWidgets().add(widget.getName());
        }
    }
}
