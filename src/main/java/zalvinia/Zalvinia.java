/*
 * A MIDlet with a form for an input and an output class file path. The Verify command starts a
 * worker thread that runs run(). run builds a two-entry list with the input first, reads the input
 * into a Processor, applies a fixed series of passes to it, checks the order of the list, and
 * writes each group of inputs to the outputs that follow them. The static fileName set before each
 * run is what ClassWriter uses to pick the class to write. The result or error text is shown in an
 * alert.
 */
package zalvinia;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import prv.a.Processor;
import prv.a.b.b.FilterChain;
import prv.a.c.Checker;
import prv.a.e.ClassReader;
import prv.a.e.Filter;
import prv.a.e.ProcessorAdapter;
import prv.a.e.Verifier;
import zalvinia.file.ClassWriter;
import zalvinia.file.EntryFilter;
import zalvinia.file.FileLocation;
import zalvinia.file.FileSink;
import zalvinia.file.FileWalker;
import zalvinia.file.OutputSink;
import zalvinia.file.ProcessorSink;
import zalvinia.file.SinkPair;

public class Zalvinia extends MIDlet implements Runnable, CommandListener {
  /**
   * Rebuilt from null on every run, so entries never carry over between runs.
   */
  private ClassList sourceFiles;
  private Processor processor;
  /**
   * The text after the last '/' of the input path; ClassWriter strips ".class" from it to get the
   * class name.
   */
  public static String fileName;
  /**
   * Index 0 is the input path and index 1 the output path; commandAction fills them and run reads
   * them on the worker thread.
   */
  private String[] paths;

  private Display display;
  private Form form;
  private TextField inputPathField;
  private TextField outputPathField;

  private Command verifyCommand;
  private Command exitCommand;

  /**
   * The thread of the latest run; commandAction checks it so that only one run is active at a
   * time.
   */
  private Thread worker;

  public Zalvinia() {
    this.processor = new Processor();
  }

  public final void startApp() {
    // Must come before any FileLocation.open, which throws IOException while no file API has been
    // detected.
    FileLocation.detectFileApi();
    paths = new String[2];

    display = Display.getDisplay(this);

    form = new Form("Zalvinia");

    inputPathField = new TextField("Path for Input ClassFile:", "", 120, TextField.ANY);
    outputPathField = new TextField("Path for Verified ClassFile:", "", 120, TextField.ANY);

    form.append(inputPathField);
    form.append(outputPathField);

    verifyCommand = new Command("Verify", Command.OK, 1);
    exitCommand = new Command("Exit", Command.EXIT, 2);
    form.addCommand(verifyCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);

    display.setCurrent(form);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /**
   * Walks each non-output entry in [beginIndex, endIndex) and wraps any IOException with that
   * entry's name; for the list [input, output], the range 0 to 2 reads only index 0.
   */
  private static void readProgram(String message, ClassList sourceFiles, int beginIndex, int endIndex, FileSink fileSink) throws IOException {
    for (int index = beginIndex; index < endIndex; ++index) {
      ClassEntry entry;
      if (!(entry = sourceFiles.get(index)).isOutput()) {
        try {
          FileSink entrySink = SourceReader.wrap(entry, fileSink);
          new FileWalker(entry.getLocation()).walk(entrySink);
        } catch (IOException e) {
          throw new IOException("Can't read [" + entry + "] (" + e.getMessage() + ")");
        }
      }
    }
  }

  public void run() {
    String alertText = null;
    try {
      // The input is added before the output because the checks below reject a list that starts
      // with an output. Each run starts from the entries and classes it adds.
      this.sourceFiles = null;
      this.processor = new Processor();
      this.sourceFiles = addEntry(this.sourceFiles, paths[0], false);
      this.sourceFiles = addEntry(this.sourceFiles, paths[1], true);

      // Reads every input entry into this.processor before any pass runs.
      readProgram("Reading program ", sourceFiles, 0, this.sourceFiles.size(), new SinkPair(new EntryFilter(new ClassReader(this.processor, new ProcessorAdapter(this.processor)))));

      // The passes are applied one after another to the classes the processor now holds.
      this.processor.apply(new Verifier());
      this.processor.apply(new Filter(new FilterChain(new PoolCleaner())));
      this.processor.apply(new Verifier());
      this.processor.apply(new Filter(new FilterChain(new ClassVerifier())));
      this.processor.apply(new Checker());
      if (this.sourceFiles.hasOutput()) {
        if (sourceFiles.get(0).isOutput()) {
          throw new IOException("The output ClassFile [" + sourceFiles.get(0).getName() + "] must be specified after an input ClassFile, or it will be empty.");
        }

        ClassEntry outputEntry;
        ClassEntry inputEntry;
        for (int outputIndex = 0; outputIndex < sourceFiles.size(); ++outputIndex) {
          if ((outputEntry = sourceFiles.get(outputIndex)).isOutput()) {
            // Two outputs in a row are rejected, since the second would get no inputs of its own.
            if (outputIndex + 1 < sourceFiles.size() && sourceFiles.get(outputIndex + 1).isOutput()) {
              throw new IOException("The output ClassFile [" + outputEntry.getName() + "] must have a filter, or all subsequent ClassFile will be empty.");
            }

            // The comparison uses FileLocation.equals, so only locations opened with the same path
            // string count as equal.
            for (int inputIndex = 0; inputIndex < sourceFiles.size(); ++inputIndex) {
              if (!(inputEntry = sourceFiles.get(inputIndex)).isOutput() && outputEntry.getLocation().equals(inputEntry.getLocation())) {
                throw new IOException("The output ClassFile [" + outputEntry.getName() + "] must be different from all input ClassFile.");
              }
            }
          }
        }

        // inputs from inputStart up to the last input are written to the outputs that follow them
        int inputStart = 0;
        // Trace for [input, output]: index 0 sets lastInputIndex to 0; index 1 is the last output,
        // so outputStart is 1, inputs 0 to 1 are copied into the sink for outputs 1 to 2, and
        // inputStart becomes 2.
        int lastInputIndex = 0;
        for (int index = 0; index < sourceFiles.size(); ++index) {
          if (!sourceFiles.get(index).isOutput()) {
            lastInputIndex = index;
          } else {
            int nextIndex = index + 1;
            // Acts only at the last output of a run of consecutive outputs, so the whole run
            // shares one sink.
            if (nextIndex == sourceFiles.size() || !sourceFiles.get(nextIndex).isOutput()) {
              int outputStart = lastInputIndex + 1;

              try {
                OutputSink sink = OutputFactory.create(sourceFiles, outputStart, nextIndex);
                try {
                  ClassWriter writer = new ClassWriter(this.processor, sink);
                  readProgram("  Copying resources from program ", sourceFiles, inputStart, outputStart, new SinkPair(writer, new ProcessorSink()));
                } finally {
                  // The sink is closed even when copying fails, before the error leaves this
                  // block.
                  sink.close();
                }
                inputStart = nextIndex;
              } catch (IOException e) {
                // The error names the first output of the group that failed.
                throw new IOException("Can't write [" + sourceFiles.get(outputStart).getName() + "] (" + e.getMessage() + ")");
              }
            }
          }
        }
      }

      // Joins the output path typed by the user with the input file's name.
      alertText = "Preverifing - Ok!\n Verified ClassFile:\n" + paths[1] + fileName;
    } catch (OutOfMemoryError e) {
      alertText = "Error: Out Of Memory Error!";
    } catch (Exception e) {
      alertText = "Error: " + e.getMessage();
    }

    Alert alert = new Alert("Message", alertText, null, AlertType.INFO);
    // The alert stays until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);

    display.setCurrent(alert);
  }

  private static ClassList addEntry(ClassList classList, String path, boolean output) throws IOException {
    if (classList == null) {
      classList = new ClassList();
    }

    FileLocation location = FileLocation.open("file:///" + path);
    classList.add(new ClassEntry(location, output));
    return classList;
  }

  public void commandAction(Command command, Displayable displayable) {
    // A Verify while the worker still runs is ignored, so one run at a time uses the list, the
    // processor and fileName.
    if (command == verifyCommand && (worker == null || !worker.isAlive())) {
      paths[0] = inputPathField.getString();
      paths[1] = outputPathField.getString();
      // With no '/' in the path, lastIndexOf returns -1 and the whole text is used; "dir/A.class"
      // gives "A.class".
      fileName = paths[0].substring(paths[0].lastIndexOf('/') + 1);

      worker = new Thread(this);
      worker.start();
    }

    // Exit does not wait for a running worker.
    if (command == exitCommand) {
      this.destroyApp(false);
    }
  }
}
