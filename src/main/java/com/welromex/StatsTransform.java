/*
 * Runs a batch of XSLT transformations, each traced by a Saxon RuleTraceListener into its own
 * stats file, then runs a bundled stylesheet over the batch description. The driver reads a stats
 * XML document, given with -stats or copied from the classpath into the working directory together
 * with a starter config. Each group element becomes a StatsGroup, and each of its case children
 * becomes a StatsCase whose dir attribute fixes where config.xml, explain.xml, the output and
 * stats.xml live. Cases run in document order through doTransform(StatsCase, ...), which reuses
 * inherited Transform fields such as processor, compiler, repeat and schemaAware. Afterwards
 * doSimpleTransform applies stats/makeStats.xsl to the stats document itself.
 */
package com.welromex;

import com.welromex.trans.StatsCommandLineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TerminationException;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.PatternOptimization;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.trace.AbstractTraceListener;
import net.sf.saxon.trace.RuleTraceListener;
import net.sf.saxon.trans.CommandLineOptions;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.PackageLibrary;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Extends Saxon's command-line Transform with a -stats option and per-case trace setup, relying on
 * inherited members such as quit, processFile, preprocess and the option fields.
 */
public class StatsTransform extends net.sf.saxon.Transform {

    /**
     * Holds the cases of one group in document order; running the group runs each case in turn
     * with the same options object.
     */
    public class StatsGroup {
        /**
         * The options-only constructor always puts exactly one case here; the node constructor
         * leaves it empty when the group has no case children, and then the group runs nothing.
         */
        List<StatsCase> scl;

        /**
         * Used when no stats document is read: a single case rooted at the statsTransform
         * directory.
         */
        StatsGroup (
             StatsCommandLineOptions options
        ) throws URISyntaxException {
            scl = new ArrayList<>();
            scl.add(new StatsCase(options));
        }

	StatsGroup (
             XPathCompiler xpc,
             NodeInfo n,
             StatsCommandLineOptions options
	    ) throws SaxonApiException, XPathException, URISyntaxException {
	    
	    // The relative path "case" selects the case child elements of this group node, in document
	    // order; deeper descendants are not included.
	    XdmValue res = xpc.evaluate("case",new XdmNode(n));
	
	    SequenceIterator si = res.getUnderlyingValue().iterate();
	    scl = new ArrayList<StatsCase>();
	
	    for (Item i = si.next(); i != null; i = si.next()) {
		// The cast holds because a child-axis name test like "case" returns only element nodes.
		scl.add(new StatsCase(xpc,(NodeInfo)i,options));
	    }
      }

      public void doTransforms (StatsTransform st, StatsCommandLineOptions options) {
        for (StatsCase sc: scl)
            sc.doTransforms(st,options);
      }
    }

    /**
     * Describes one run as a base directory URI from which the config, explain, output and stats
     * file URIs are all resolved.
     */
    public class StatsCase {
        URI base;
        URI config;
        URI explain;
        URI out;
        URI stats;

	public URI source;

	public URI xsl;

	public URI getConfig () { return config; }
	public URI getExplain () { return explain; }
	public URI getOut () { return out; }
	public URI getStats () { return stats; }
        /**
         * Gives Configuration.readConfiguration its input; a null return makes doTransform skip
         * reading a configuration file for this case.
         */
        public String getConfigFile () {
            if (config == null) return null;
            return config.toString(); 
        }


	/**
	 * Files are resolved by URI rules, so base needs a trailing slash to act as a directory:
	 * "runs/a/" gives "runs/a/config.xml", while "runs/a" gives "runs/config.xml". The same -o
	 * value applies to every case, so a relative one still lands in each case's own directory.
	 */
	public void init (URI base, StatsCommandLineOptions options) {
	    this.base = base;
	    config = base.resolve("config.xml");
	    explain = base.resolve("explain.xml");
	    String outName = options.getOptionValue("o");
	    out = base.resolve(outName == null ? "out.xml" : outName);
	    stats = base.resolve("stats.xml");
	}

        /**
         * Creates statsTransform under the working directory if it is absent and puts this case's
         * files there.
         */
        StatsCase (
          StatsCommandLineOptions options
        ) throws URISyntaxException {
            String fname = "statsTransform";
            File f = new File(fname);
            if (! f.exists()) f.mkdir();
            // The trailing slash keeps resolve() inside the directory, e.g.
            // statsTransform/explain.xml.
            init(new URI(fname + "/"),options);
          // Clearing config makes getConfigFile return null, so statsTransform/config.xml is not
          // read as a configuration for this case.
          config = null;
        }

        StatsCase (
          XPathCompiler xpc,
          NodeInfo n,
          StatsCommandLineOptions options
        ) throws SaxonApiException, XPathException, URISyntaxException {
            // A case without dir raises an XPathException, which doTransform(String[], String)
            // turns into quit with status 2.
            XdmValue res = xpc.evaluate("@dir",new XdmNode(n));
            if (res.size() == 0) {
                throw new XPathException("no @dir on <case> element");
	    }
            String uriString = res.itemAt(0).getStringValue();
	    // A relative dir string stays a relative URI, so the getPath() values used later are
	    // resolved by File against the working directory.
	    init(new URI(uriString),options);
        }

	/**
	 * Delegates to the enclosing transform's per-case doTransform.
	 */
	public
	void doTransforms(StatsTransform st,CommandLineOptions options) {
	    st.doTransform(this,options);
	}
    }

    /**
     * Entry point that runs the whole batch and its post-processing.
     */
    public static void main (String[] args) throws java.lang.Exception {
        new StatsTransform().doTransform(args, "java com.welromex.StatsTransform");
    }

    /**
    * Set the set of recognized options.
    */
    public void setPermittedOptions (StatsCommandLineOptions options) {
        super.setPermittedOptions(options);
        // Typed as a filename because its value names the batch description document parsed in
        // doTransform.
        options.addRecognizedOption("stats", CommandLineOptions.TYPE_FILENAME, "Set statistics gathering options");
    }

    /**
     * RuleTraceListener writes the pattern optimization into stats.xml, and Saxon-HE sets none.
     */
    @Override
    protected void initializeConfiguration(Configuration config) {
        CompilerInfo info = config.getDefaultXsltCompilerInfo();
        // The anonymous subclass overrides nothing and only makes the value non-null; an
        // optimization already present is kept.
        if (info.getPatternOptimization() == null) info.setPatternOptimization(new PatternOptimization() {});
    }

    /**
     * Parses the arguments, loads the stats document, builds every group and case, runs them, then
     * post-processes; failures in option parsing, URI syntax, XPath or s9api calls end through
     * quit with status 2.
     */
    @Override
    public void doTransform(String[] args, String command) {

        // File.toURI adds a trailing slash for an existing directory, so the stats name below
        // resolves inside the working directory.
        File dir = new File(System.getProperty("user.dir"));
        URI currentURI = dir.toURI();

        final StatsCommandLineOptions options = new StatsCommandLineOptions();
        setPermittedOptions(options);
        try {
             options.setActualOptions(args);
        } catch (XPathException err) {
            quit(err.getMessage(), 2);
        }

        // Create a processor using the licensed edition
        Processor p = new Processor(true);
        XPathCompiler xpc = p.newXPathCompiler();

        // This controller only supplies the dynamic context that DocumentFn.makeDoc needs to parse
        // the stats document.
        Controller controller = new Controller(p.getUnderlyingConfiguration());

        String stats = null;
        List<StatsGroup> sgl = new ArrayList<>();

	List<String> messages = new ArrayList<>();
	List<ClassLoader> classLoaders = new ArrayList<>();

        try {
          stats = options.getOptionValue("stats");
          // With no -stats, the bundled default description and statsTransform/config.xml are
          // copied into the working directory, overwriting earlier copies, and are then read like
          // a user-supplied file.
          if (stats == null) {
              stats = "stats.default.xml";
              // The same messages and classLoaders lists are passed to every resource lookup in
              // this method.
              InputStream inputStream = Configuration.locateResource("stats/" + stats,messages,classLoaders);
              try {
                copyFile(stats,inputStream);
                copyResourceDir("statsTransform",messages,classLoaders);
              }catch(IOException e){
                quit(e.getMessage(), 2);
              }
          }

	  if (stats != null) {
              // Parses the stats document with default parse options, resolving its name against
              // the working-directory URI.
              NodeInfo n = DocumentFn.makeDoc(stats,
                                              currentURI.toASCIIString(),
                                              new ParseOptions(),
                                              new XPathContextMajor(controller),
                                              null,
                                              false);

              // first element child of the document node
              options.setStatsOptions(n.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next());

	      // //group matches group elements at any depth; since each group takes only its direct
	      // case children, a case is never picked up by two groups.
	      XdmValue res = xpc.evaluate("//group",new XdmNode(n));
	
	      SequenceIterator si = res.getUnderlyingValue().iterate();
	
	   
	      for (Item i = si.next(); i != null; i = si.next()) {
		  sgl.add(new StatsGroup(xpc,(NodeInfo)i,options));
	      }
	  } else {
	       sgl.add(new StatsGroup(options));
           }

           // Cases run only after every group has been built, so a case lacking dir stops the
           // batch before any transformation starts.
           for (StatsGroup sg: sgl) {
             sg.doTransforms(this, options);
           }
       } catch (URISyntaxException e) {
         quit(e.getMessage(), 2);
       } catch (XPathException e) {
         quit(e.getMessage(), 2);
       } catch (SaxonApiException e) {
         quit(e.getMessage(), 2);
       }
       System.err.println("****STATUS: Statistics gathering runs completed; beginning post-processing");       
       // The bundled summarizing stylesheet takes the stats document itself as its source.
       StreamSource ins = Configuration.locateResourceSource("stats/makeStats.xsl", messages, classLoaders);
       // A trailing ".xml" is replaced: "stats.default.xml" becomes "stats.default.out.xml".
       // A name without that suffix gets ".out.xml" appended.
       String out = stats.replaceAll("\\.xml$", "") + ".out.xml";
       doSimpleTransform(stats, ins, out);
    }

    /**
     * Copies the stream into the named file in 20000-byte chunks, truncating any existing file.
     * Both streams are closed here.
     */
    private void copyFile(String out, InputStream inputStream) throws IOException {
        File destFile = new File(out);
        destFile.createNewFile();
        int len = 20000;
        byte[] buf = new byte[len];
        int read;
        FileOutputStream fos = new FileOutputStream(destFile);
        // read returns -1 only at end of stream; a short read writes just the bytes received.
        while ((read = inputStream.read(buf, 0, len)) != -1) {
		fos.write(buf,0,read);
        }
        fos.close();
        inputStream.close();
    }

    /**
     * Creates dir under user.dir, with any missing parents, and copies only the classpath resource
     * stats/<dir>/config.xml to <dir>/config.xml; for "statsTransform" that is
     * statsTransform/config.xml.
     */
    private void copyResourceDir(String dir, List<String> messages, List<ClassLoader> classLoaders) throws IOException {
      File dirF = new File(System.getProperty("user.dir"),dir).getCanonicalFile();
      dirF.mkdirs();
      String config = dir + "/config.xml";
      InputStream inputStream = Configuration.locateResource("stats/" + config,messages,classLoaders);
      copyFile(config, inputStream);
    }

    /**
     * Runs one case much like Saxon's Transform: builds or reuses a processor, applies the
     * command-line options, and compiles the -xsl stylesheet. It then writes the explanation to
     * the case's explain file and runs it on the -s source, with a RuleTraceListener logging to
     * the case's stats file.
     */
    public void doTransform(StatsCase sc, CommandLineOptions options) {

        // the names of the source, stylesheet, and output files;
        String sourceFileName = null;
        String styleFileName = null;
        String packageCatalogName = null;
        File outputFile = null;
        String outputFileName = null;
        boolean wholeDirectory = false;
        boolean dtdValidation = false;
        String styleParserName = null;
        boolean explain = false;
        String explainOutputFileName = null;
        String additionalSchemas = null;

        Logger traceDestination = null;
        TraceListener traceListener = null;
        boolean closeTraceDestination = false;
        int threadCount = 0;
        // schemaAware is an inherited field, reset here so one case's value does not carry into
        // the next before the configuration is read.
        schemaAware = false;

        String configFile = sc.getConfigFile();
        Configuration config;

        if (configFile!=null) {
          try {
              // A configuration file replaces the processor field, and schemaAware then follows
              // the license check on that configuration.
              config = Configuration.readConfiguration(new StreamSource(configFile));
              initializeConfiguration(config);
              processor = new Processor(config);
              schemaAware = config.isLicensedFeature(2);
          } catch (XPathException e) {
              quit(e.getMessage(), 2);
          }
        }

        // Without a configuration file, the command-line options decide schema awareness.
        if (processor == null && !schemaAware) {
            schemaAware = options.testIfSchemaAware();
        }   

        // processor is an inherited field; if an earlier case has already set it, it is reused as
        // is and none of this setup runs.
        if (processor == null) {
            processor = new Processor(true);
            config = processor.getUnderlyingConfiguration();
            initializeConfiguration(config);
            config.setVersionWarning(true);         // Force a warning message if loading a 1.0 stylesheet
            try {
                setFactoryConfiguration(schemaAware, null);
                CompilerInfo defaultCompilerInfo = config.getDefaultXsltCompilerInfo();
                if (schemaAware) {
                    config.checkLicensedFeature(2, "schema-aware XSLT", -1);
                    defaultCompilerInfo.setSchemaAware(true);
                } else {
                    defaultCompilerInfo.setSchemaAware(false);
                }
            } catch (Exception err) {
              err.printStackTrace();
                // Any exception from this setup is printed and ends the run through quit with
                // status 2.
                quit(err.getMessage(), 2);
            }
        }

        Configuration processorConfig = processor.getUnderlyingConfiguration();
        try {
            options.applyToConfiguration(processor);

            // Explain output is always on, and like the output file it goes to the case's own
            // directory.
            explainOutputFileName = sc.explain.getPath();
            explain = true;
            outputFileName = sc.out.getPath();

            // Each case gets a new listener writing to its own stats.xml, installed on the
            // configuration before the compiler is created from it.
            traceListener = new RuleTraceListener();
            traceDestination = new StandardLogger(new File(sc.stats.getPath()));
            traceListener.setOutputDestination(traceDestination);
            processor.setConfigurationProperty(
                "http://saxon.sf.net/feature/traceListener", traceListener);
            closeTraceDestination = true;

            compiler = processor.newXsltCompiler();
            // Exit on error stays allowed unless the quit option is given as off.
            allowExit = !("off".equals(options.getOptionValue("quit")));

            // -repeat sets how many times the stylesheet is compiled below; a value that is not an
            // integer ends in badUsage.
            String value = options.getOptionValue("repeat");
            if (value != null) {
                try {
                    repeat = Integer.parseInt(value);
                } catch (NumberFormatException err) {
                    badUsage("Bad number after -repeat");

                }
            }

            value = options.getOptionValue("s");
            if (value != null) {
                sourceFileName = value;
            }

            // -t prints the product and platform banners and turns on timing output.
            value = options.getOptionValue("t");
            if (value != null) {
                System.err.println(processorConfig.getProductTitle());
                System.err.println(Version.platform.getPlatformVersion());

                processor.setConfigurationProperty("http://saxon.sf.net/feature/timing", true);
                showTime = true;
            }

            value = options.getOptionValue("xsl");
            if (value != null) {
                styleFileName = value;
            }

            value = options.getOptionValue("?");
            if (value != null) {
                badUsage("");
            }



            applyLocalOptions(options, processorConfig);

            // Display the Saxon version banner
            processorConfig.displayLicenseMessage();

            if (schemaAware) {
                processorConfig.checkLicensedFeature(2, "schema-aware XSLT", -1);
            }

            if (traceListener instanceof AbstractTraceListener && traceDestination != null) {
                traceListener.setOutputDestination(traceDestination);
            }

            // Set the source document

            List<Source> sources = new ArrayList<Source>();
            // Sources are loaded only with -s; useSAXSource is true only when the inherited
            // sourceParserName is set, since dtdValidation stays false here.
            if (sourceFileName != null) {
                boolean useSAXSource = sourceParserName != null || dtdValidation;
                wholeDirectory = CommandLineOptions.loadDocuments(sourceFileName, useURLs, processor, useSAXSource, sources);
                sources = preprocess(sources);
            }

            // Check we're not writing all the results to the same place

            if (outputFileName != null && !wholeDirectory) {
                outputFile = new File(outputFileName);
                if (outputFile.isDirectory()) {
                    quit("Output is a directory, but input is not", 2);
                }
            }

            long startTime = now();

            // Build the list of stylesheet sources

            List<String> styleFileNames = CommandLineOptions.buildStylesheetFileList(processorConfig, styleFileName);
            List<Source> stylesheetSources = new ArrayList<>();
            XsltExecutable sheet = null;
            Source styleSource;
            int j;
            XMLReader styleParser = null;

            // Several names may come back, and each is resolved and checked, but only the first
            // resolved source is compiled below.
            if (styleFileNames.size() == 0) {
                quit("No stylesheet file supplied", 2);
            }

            for (String sn : styleFileNames) {
                styleFileName = sn;

                // URIs go through the configured resolver with the system resolver as fallback;
                // "-" reads from standard input; any other name must be an existing file.
                if (useURLs || CommandLineOptions.isImplicitURI(styleFileName)) {
                    styleSource = processorConfig.getURIResolver().resolve(styleFileName, null);
                    if (styleSource == null) {
                        styleSource = processorConfig.getSystemURIResolver().resolve(styleFileName, null);
                    }
                } else {
                    if (styleFileName.equals("-")) {
                        if (styleParserName == null) {
                            styleSource = new StreamSource(System.in);
                        } else if (Version.platform.isJava()) {
                            styleParser = processorConfig.getStyleParser();
                            styleSource = new SAXSource(styleParser, new InputSource(System.in));
                        } else {
                            styleSource = new StreamSource(System.in);
                        }
                    } else {
                        final File sheetFile = new File(styleFileName);
                        if (!sheetFile.exists()) {
                            quit("Stylesheet file " + sheetFile + " does not exist", 2);
                        }
                        if (styleParserName == null) {
                            styleSource = new StreamSource(sheetFile.toURI().toString());
                        } else {
                            final InputSource eis = new InputSource(sheetFile.toURI().toString());
                            styleParser = processorConfig.getStyleParser();
                            styleSource = new SAXSource(styleParser, eis);
                        }
                    }
                }
                if (styleSource == null) {
                    quit("URIResolver for stylesheet file must return a Source", 2);
                }
                stylesheetSources.add(styleSource);

            }

            // With repeat above 1, each pass compiles against a copy of the same starting library;
            // for example -repeat:3 compiles three times and keeps the last executable.
            compiler.newPackageLibrary();
            final PackageLibrary pl = compiler.getPackageLibrary();
            styleSource = stylesheetSources.get(0);

            // With repeat at 0 or below, nothing is compiled and sheet stays null.
            for (j = 0; j < repeat; j++) {
                if (repeat > 1) {
                    compiler.setPackageLibrary(pl.copy());
                }
                options.applyStaticParams(compiler);
                sheet = compiler.compile(styleSource);

                if (styleParser != null) {
                    processorConfig.reuseStyleParser(styleParser);
                }

                // Under -t, each pass is timed from the previous mark, so the first figure also
                // covers resolving the stylesheet names.
                if (showTime) {
                    long endTime = now();
                    System.err.println("Stylesheet compilation time: " + CommandLineOptions.showExecutionTimeNano(endTime - startTime));
                    startTime = endTime;
                }
            }

            if (explain) {
                Serializer out;
                if (explainOutputFileName == null) {
                    out = processor.newSerializer(System.err);
                } else {
                    out = processor.newSerializer(new File(explainOutputFileName));
                }
                // The compiled executable's explanation is written as indented XML without a
                // declaration, two spaces per level.
                out.setOutputProperty(Serializer.Property.METHOD, "xml");
                out.setOutputProperty(Serializer.Property.INDENT, "yes");
                out.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
                out.setOutputProperty(Serializer.Property.SAXON_INDENT_SPACES, "2");
                sheet.explain(out);
            }

            // Only the first loaded source is passed to processFile; its system id and the
            // stylesheet's are handed to the listener.
            Source source = (sources == null || sources.isEmpty() ? null : sources.get(0));
            if (source != null) {
                ((RuleTraceListener)traceListener).setSourceId(source.getSystemId());
            }
            ((RuleTraceListener)traceListener).setXslId(styleSource.getSystemId());

            processFile(source, sheet, outputFile, options, traceDestination);

            // The logger is closed after each case, since every case opens a new one on its own
            // stats file.
            if (closeTraceDestination) {
                traceDestination.close();
            }

        } catch (TerminationException err) {
            // A termination raised by the stylesheet exits with status 1; every other failure uses
            // 2.
            quit(err.getMessage(), 1);

        } catch (SaxonApiException err) {
            quit(err.getMessage(), 2);

        } catch (TransformerException err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (TransformerFactoryConfigurationError err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (LicenseException err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (Exception err) {
            // Unexpected exceptions also print a stack trace, and a null message is shown as (no
            // message).
            err.printStackTrace();
            quit("Fatal error during transformation: "
                         + err.getClass().getName() + ": "
                    + (err.getMessage() == null ? " (no message)" : err.getMessage()), 2);
        }
    }

    /**
     * Applies styleSource once to the file named sourceFileName and writes outputFileName. It uses
     * a fresh licensed processor that replaces the processor field, plus a blank option set, so no
     * case options or trace listener apply.
     */
    public void doSimpleTransform(String sourceFileName, StreamSource styleSource, String outputFileName) {

        File outputFile = null;
        boolean wholeDirectory = false;
        XsltCompiler compiler = null;

        // Create a processor using the licensed edition

        processor = new Processor(true);
        Configuration config = processor.getUnderlyingConfiguration();
        try {
            config.getParseOptions().setLineNumbering(true);

            final CommandLineOptions clo = new CommandLineOptions();

            // This local compiler shadows the inherited field, which keeps the last case's
            // compiler.
            compiler = processor.newXsltCompiler();
            compiler.setGenerateByteCode(false);

            // Display the Saxon version banner

            config.displayLicenseMessage();


            // Set the source document

            List<Source> sources = new ArrayList<Source>();
            if (sourceFileName != null) {
                wholeDirectory = CommandLineOptions.loadDocuments(sourceFileName, false, processor, false, sources);
                sources = preprocess(sources);
            }

            // Check we're not writing all the results to the same place

            if (outputFileName != null && !wholeDirectory) {
                outputFile = new File(outputFileName);
                if (outputFile.isDirectory()) {
                    quit("Output is a directory, but input is not", 2);
                }
            }

            // Compile the stylesheet

            XsltExecutable sheet = null;

            compiler.newPackageLibrary();
            sheet = compiler.compile(styleSource);

            // repeat is set to 1 around processFile so post-processing makes a single pass
            // whatever -repeat said; the earlier value is put back once processFile returns.
            int savedRepeat = repeat;
            repeat = 1;

            Source source = (sources == null || sources.isEmpty() ? null : sources.get(0));
            // Passing null as the trace destination gives this run no logger.
            processFile(source, sheet, outputFile, clo, null);

            repeat = savedRepeat;

        } catch (TerminationException err) {
            quit(err.getMessage(), 1);

        } catch (SaxonApiException err) {
            quit(err.getMessage(), 2);

        } catch (TransformerException err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (TransformerFactoryConfigurationError err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (LicenseException err) {
            quit("Transformation failed: " + err.getMessage(), 2);

        } catch (Exception err) {
            err.printStackTrace();
            quit("Fatal error during transformation: "
                         + err.getClass().getName() + ": "
                    + (err.getMessage() == null ? " (no message)" : err.getMessage()), 2);
        }
    }

}
