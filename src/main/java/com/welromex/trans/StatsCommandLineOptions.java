package com.welromex.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.CommandLineOptions;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * The command line options of StatsTransform, which can also be given by the stats file.
 */
public class StatsCommandLineOptions extends CommandLineOptions {

    /**
     * Takes each attribute of the stats file's root element as an option written on the command
     * line: xsl="sheet.xsl" means -xsl:sheet.xsl. An option already given on the command line
     * wins over the file's.
     */
    public void setStatsOptions (NodeInfo element) throws XPathException {
        List<String> args = new ArrayList<>();
        AxisIterator attributes = element.iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo a = attributes.next(); a != null; a = attributes.next()) {
            if (getOptionValue(a.getLocalPart()) == null) {
                args.add("-" + a.getLocalPart() + ":" + a.getStringValue());
            }
        }
        setActualOptions(args.toArray(new String[args.size()]));
    }
}
