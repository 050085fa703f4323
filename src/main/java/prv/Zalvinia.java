/*
 * Verifies class files picked from a folder on the device and writes the result to an output
 * location, behind a form with two path fields. startApp loads the last input and output folders
 * from a record store and builds the form. The Start command launches run on a worker thread. run
 * lists the .class files, reads them into the shared Processor, applies a fixed sequence of passes
 * to it, and then writes each output group. Exit goes through destroyApp, which saves the paths
 * before ending the MIDlet.
 */
package prv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import prv.a.Processor;
import prv.a.b.b.FilterChain;
import prv.a.c.Checker;
import prv.a.e.ClassReader;
import prv.a.e.Filter;
import prv.a.e.ProcessorAdapter;
import prv.a.e.Verifier;
import zalvinia.ClassEntry;
import zalvinia.ClassList;
import zalvinia.ClassVerifier;
import zalvinia.OutputFactory;
import zalvinia.PoolCleaner;
import zalvinia.SourceReader;
import zalvinia.file.ClassWriter;
import zalvinia.file.EntryFilter;
import zalvinia.file.FileLocation;
import zalvinia.file.FileSink;
import zalvinia.file.FileWalker;
import zalvinia.file.OutputSink;
import zalvinia.file.ProcessorSink;
import zalvinia.file.SinkPair;

/**
 * Java Zalvinia MIDlet for J2ME
 */
public class Zalvinia extends MIDlet implements Runnable, CommandListener {

    /**
     * Built lazily by addEntry: each source .class entry comes first, and the single output entry
     * is appended last.
     */
    private ClassList classes;
    /**
     * One Processor is shared by the reader, every pass in run and the ClassWriter, so all of them
     * work on the same loaded classes.
     */
    private Processor env = new Processor();
    private Display display;
    private Form form;
    private TextField outputField;
    private TextField inputField;
    private Command startCommand;
    private Command exitCommand;
    private Thread worker;
    /**
     * Both paths start empty. startApp may load them, a Start command overwrites them, and
     * destroyApp saves them.
     */
    private String inputPath = "";
    private String outputPath = "";
    /**
     * Set by run and shown on the form once the worker finishes; on failure the error text is
     * appended to the empty string run starts with.
     */
    private String status;

    public final void startApp() {
        FileLocation.detectFileApi();
        this.display = Display.getDisplay(this);
        // читаем сохраненные данные
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary false throws when no store exists yet; that is a
            // RecordStoreException, so the empty default paths are kept.
            rs = RecordStore.openRecordStore ("Перевел Ivan для site.example", false);
            byte[] filedata = rs.getRecord (1);
            ByteArrayInputStream bis = new ByteArrayInputStream (filedata);
            DataInputStream dis = new DataInputStream (bis);
            // The read order must match destroyApp, which writes the input path first and the
            // output path second.
            inputPath = dis.readUTF ();
            outputPath = dis.readUTF ();
        } catch (RecordStoreException re) {
        } catch (IOException e) {
        } finally {
            // The store is closed whether or not the read succeeded; a close failure is ignored.
            if (rs != null) {
                try {
                    rs.closeRecordStore ();
                } catch (Exception e) {
                }
            }
        }
        // создаем окно
        this.form = new Form("Перевел Ivan для site.example");
        // MIDP's TextField constructor throws IllegalArgumentException if the initial text is
        // longer than the 120-character maximum.
        this.inputField = new TextField("Путь к папке исходного class файла (указать только папку!)", this.inputPath, 120, TextField.ANY);
        this.outputField = new TextField("Папка для сохранения class файла (указать только папку!)", this.outputPath, 120, TextField.ANY);
        this.form.append(this.inputField);
        this.form.append(this.outputField);
        this.startCommand = new Command("Начать", Command.SCREEN, 1);
        this.exitCommand = new Command("Выход", Command.EXIT, 2);
        this.form.addCommand(this.startCommand);
        this.form.addCommand(this.exitCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
    }

    public final void pauseApp() {
    }

    /**
     * Saves the two paths as one record and then ends the MIDlet; any save failure is swallowed so
     * notifyDestroyed is always reached.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            // сохраняем данные
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            DataOutputStream dos = new DataOutputStream (bos);
            dos.writeUTF (inputPath);
            dos.writeUTF (outputPath);
            byte[] filedata = bos.toByteArray ();
            if (filedata != null) {
                try {
                    // The store is deleted and recreated, so the single added record gets ID 1 in
                    // the new store, which is the ID startApp reads.
                    RecordStore.deleteRecordStore ("Перевел Ivan для site.example");
                } catch (RecordStoreException re) {
                    //NOP
                }
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore ("Перевел Ivan для site.example", true);
                    rs.addRecord (filedata, 0, filedata.length);
                } catch (RecordStoreException re) {
                    // Store failures are turned into IOException so the outer catch swallows them
                    // and notifyDestroyed is still reached; a store that was opened is closed first.
                    if (rs != null) {
                        try {
                            rs.closeRecordStore ();
                        } catch (Exception e) {
                        }
                    }
                    throw new IOException ();
                }
                if (rs != null) {
                    try {
                        rs.closeRecordStore ();
                    } catch (Exception e) {
                        throw new IOException ();
                    }
                }
            }
        } catch (IOException ioe) {
            //NOP
        }
        this.notifyDestroyed();
    }


/**
 * Читает исходные (не приемные) элементы списка с номерами от from до to
 * (не включая to) и передает их в приемник.
 *
 * @param list      список классов
 * @param from      номер первого элемента
 * @param to        номер элемента, на котором чтение останавливается
 * @param consumer  приемник
 * @exception IOException  возникла ошибка при чтении
 */
    private static void readEntries(String label, ClassList list, int from, int to, FileSink consumer) throws IOException {

        ClassEntry entry;

        for (int n = from; n < to; n++) {
            // Entries whose isOutput() is true are skipped here. Only the other entries in [from, to) are
            // read.
            if (!(entry = list.get (n)).isOutput ()) {
                try {
                    // The entry's location is walked, and each item found is passed through the
                    // SourceReader wrapper into the shared consumer.
                    FileSink reader = SourceReader.wrap (entry, consumer);
                    new FileWalker (entry.getLocation ()).walk (reader);
                } catch (IOException ioe) {
                    // A read failure stops the whole loop; the new message keeps the entry and the
                    // original cause text.
                    throw new IOException ("Невозможно прочитать [" + entry + "] (" + ioe.getMessage () + ")");
                }
            }
        }

    }


/**
 * Основная программа верификатора: собирает список class файлов и выполняет проверку.
 */
    public void run () {

        // Cleared here so an error message from an earlier run is not carried into this one.
        status = "";

        try {
            try {
                String[] lst = FileLocation.open ("file:///" + inputPath).list ();
                for (int i = 0; i < lst.length; i++) {
                    // The file name is appended directly to inputPath, so the full path is only
                    // right when the folder field ends with a separator.
                    if (lst [i].endsWith (".class")) {
                        classes = addEntry (classes, inputPath + lst [i], false);
                    }
                }
                // The output entry is added after all sources, so a folder with no .class files
                // leaves it at index 0 and triggers the ordering error below.
                classes = addEntry (classes, outputPath, true);
            } catch (IOException e) {
                // Only the message is kept; the outer catch turns it into the status text.
                throw new IOException (e.getMessage ());
            }

            // Every source entry in the list is read into env before any pass runs; output entries
            // are skipped by readEntries.
            readEntries ("Чтение программы ", classes, 0, classes.size (), new SinkPair (new EntryFilter(new ClassReader(env, new ProcessorAdapter(env)))));

            // The passes run in this order on env: Verifier, the pool-cleaning filter, Verifier
            // again, the ClassVerifier filter, and finally Checker.
            env.apply (new Verifier ());
            env.apply (new Filter(new FilterChain(new PoolCleaner())));
            env.apply (new Verifier ());
            env.apply (new Filter(new FilterChain(new ClassVerifier())));
            env.apply (new Checker ());

            if (classes.hasOutput ()) {
                ClassEntry output;
                if ((output = classes.get (0)).isOutput ()) {
                    throw new IOException ("Полученный class файл [" + output.getName () + "] должен быть указан после исходных class файлов, или быть пустым.");
                }
                ClassEntry input;
                // Two adjacent entries with isOutput() true are rejected, and so is a receiver whose
                // getLocation() equals any source's getLocation().
                for (int i = 0; i < classes.size (); i++) {
                    if ((output = classes.get (i)).isOutput ()) {
                        if (i + 1 < classes.size () && classes.get (i + 1).isOutput ()) {
                            throw new IOException ("Полученный class файл [" + output.getName ()
                                    + "] должен иметь фильтр, или все последующие class файлы будут пустыми.");
                        }
                        for (int n = 0; n < classes.size (); n++) {
                            if (!(input = classes.get (n)).isOutput ()) {
                                if (output.getLocation ().equals (input.getLocation ())) {
                                    throw new IOException ("Полученный class файл [" + output.getName () + "] должен отличаться от всех class файлов.");
                                }
                            }
                        }
                    }
                }
                // Example with [A, B, out]: i=0 and i=1 set last to 1; at i=2 next is 3, which
                // equals size, so the group ends with first=2.
                int begin = 0;   // первый элемент еще не скопированной группы
                int last = 0;    // последний найденный исходный class файл
                for (int i = 0; i < classes.size (); i++) {
                    if (!classes.get (i).isOutput ()) {
                        last = i;
                    } else {
                        int next = i + 1;
                        // группа приемников закончилась
                        if (next == classes.size () || !classes.get (next).isOutput ()) {
                            // The outputs of a group run from first up to next, and the sources
                            // copied into them run from begin up to first; in the example that is
                            // A and B written through the out entry.
                            int first = last + 1;
                            try {
                                OutputSink ws = OutputFactory.create (classes, first, next);
                                try {
                                    SinkPair writer = new SinkPair (new ClassWriter (env, ws), new ProcessorSink ());
                                    readEntries ("  Копирование ресурсов из программы ", classes, begin, first, writer);
                                } finally {
                                    // The sink is closed in finally, so it is released even when
                                    // copying fails.
                                    ws.close ();
                                }
                                // begin only advances after ws.close() succeeds. A failure aborts the
                                // whole run.
                                begin = next;
                            } catch (IOException ioe) {
                                throw new IOException ("Невозможно написать [" + classes.get (first).getName () + "] (" + ioe.getMessage () + ")");
                            }
                        }
                    }
                }
            }

            // Success replaces the status instead of appending to it.
            status = "Готово - Ok! Сохранен class файл в:\n" + outputPath;

        } catch (OutOfMemoryError e) {
            // Caught apart from Exception, because an Error would not reach the catch below.
            status += "Ошибка: Out Of Memory Error!";
        } catch (Exception e) {
            status += "Ошибка: " + e.getMessage();
        }

        // Runs on the worker thread and replaces the waiting message with the result.
        form.deleteAll ();
        form.setTitle ("Результат:");
        form.append (status);

    }


/**
 * Добавить класс (в виде элемента) к множеству уже добавленных.
 *
 * @param s     множество классов
 * @param path  путь к файлу добавляемого класса
 * @param f     тип класса: true-приемник, false-исходник
 *
 * @return      новое множество классов
 *
 * @exception IOException  возникла ошибка при чтении или записи
 */
    private static ClassList addEntry(ClassList s, String path, boolean f) throws IOException {

        // A null list is allowed on the first call; later calls add to the same list.
        if (s == null) {
            s = new ClassList ();
        }
        s.add(new ClassEntry (FileLocation.open ("file:///" + path), f));
        return s;

    }

    public void commandAction (Command command, Displayable displayable) {

        if (command == startCommand) {
            // The paths are captured only when Start is pressed, so edits made without pressing
            // Start are not saved at exit.
            inputPath = inputField.getString ();
            outputPath = outputField.getString ();
            form.deleteAll ();
            form.removeCommand (startCommand);
            form.append (new StringItem ("Подождите", "", Item.PLAIN));
            // The work runs off the event thread; the Start command is removed first, so it cannot
            // be pressed again while the worker runs.
            worker = new Thread (this);
            worker.start ();
        }
        if (command == exitCommand) {
            // Passing false still saves the paths and calls notifyDestroyed.
            destroyApp (false);
        }

    }


}
