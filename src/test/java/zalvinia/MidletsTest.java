/*
 * Drives the two MIDlets in MicroEmulator through their own forms and commands, then checks the
 * alert or result text and the class files they write. Each test compiles sources with ecj into
 * root1/in, then start launches a MIDlet, and fire types paths and presses commands. The fs, in
 * and out folders and the midlet field are shared by these helpers, so ecj must run before the
 * MIDlet reads its input. The written and stackMap helpers read the output back and print its
 * StackMap entries for comparison.
 */
package zalvinia;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.*;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import prv.a.Processor;
import prv.a.ProgramClass;
import prv.a.e.ClassReader;
import prv.a.e.ProcessorAdapter;
import zalvinia.file.FileEntry;
import zalvinia.file.FileLocation;

/** Drives both MIDlets in MicroEmulator, headless, with JSR-75 and file RMS in temp folders. */
public class MidletsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * fs is the root of the emulated file system; in and out are root1/in and root1/out inside it,
   * which is why the paths typed into the forms start with root1/.
   */
  File fs, in, out;
  /**
   * Set by start; tearDown and every command helper act on it.
   */
  MIDlet midlet;

  @Before public void setUp() throws Exception {
    fs = tmp.newFolder();
    in = new File(fs, "root1/in");
    out = new File(fs, "root1/out");
    // Both folders are fresh, so mkdirs returns true for each.
    assertTrue(in.mkdirs() && out.mkdirs());
    // fileName is static, so a value left by an earlier test in the same JVM would otherwise leak
    // into this one.
    Zalvinia.fileName = null;
  }

  @After public void tearDown() throws Exception {
    // Skipped when an exit test has already destroyed the MIDlet or another one is current.
    if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
  }

  /**
   * Class files for 1.3 with finally blocks inlined; verifyRefusesThenVerifiesAGoodClass leaves
   * out -inlineJSR on purpose to get a jsr.
   */
  static final String CLDC = "-source 1.3 -target 1.3 -inlineJSR";

  /** Compiles each source (a top-level class) into root1/in with the given options. */
  void ecj(String opts, String... sources) throws Exception {
    String cmd = opts + " -d " + in + " -bootclasspath ";
    // Only classpath entries matching cldcapi11 or midpapi20 form the boot class path, so sources
    // compile against the CLDC and MIDP APIs rather than the JDK.
    for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
      if (p.matches(".*(cldcapi11|midpapi20).*")) cmd += p + File.pathSeparator;
    for (String s : sources) {
      // The class name is the third word of the source, so "public class Hello { ... }" becomes
      // Hello.java; each file gets its own folder.
      File f = new File(tmp.newFolder(), s.split(" ")[2] + ".java");
      Files.write(f.toPath(), s.getBytes());
      cmd += " " + f;
    }
    // compile returns false on any error; its messages go to stderr.
    assertTrue(BatchCompiler.compile(cmd, new java.io.PrintWriter(System.err), new java.io.PrintWriter(System.err), null));
  }

  void start(String cls) throws Exception {
    // Sends the record stores to tmp/rms; exitKeepsThePathsForTheNextStart reads them back in a
    // second start.
    Field f = Config.class.getDeclaredField("meHome");
    f.setAccessible(true);
    f.set(null, new File(tmp.getRoot(), "rms"));
    f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    // A fresh Headless instance yields its emulator without a window being shown.
    Common c = (Common) f.get(new Headless());
    c.registerImplementation("org.microemu.cldc.file.FileSystem", Collections.singletonMap("fsRoot", fs.getPath()), true);
    c.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "--rms", "file", cls)),
        new DeviceEntry("d", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    c.initMIDlet(true);
    midlet = MIDletBridge.getCurrentMIDlet();
    assertEquals(cls, midlet.getClass().getName());
    // start returns only once the MIDlet shows its first Form.
    await(() -> current() instanceof Form);
  }

  Displayable current() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms and fails after 20 seconds.
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }

  /** Types values into the current screen's TextFields and fires its Command labelled so. */
  void fire(String label, String... values) throws Exception {
    Displayable d = current();
    // values go into items 0, 1, … in order; with no values, as for OK on an Alert, no cast to
    // Form happens.
    for (int i = 0; i < values.length; i++) ((TextField) ((Form) d).get(i)).setString(values[i]);
    // getCommands is not public, so it is reached by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>) m.invoke(d))
      if (((Command) c).getLabel().equals(label)) {
        // Dispatches to the MIDlet's listener as if the command were pressed.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, d);
        return;
      }
    fail("no command " + label);
  }

  /** Verify, then returns the Alert's text and dismisses it. */
  String verify(String input, String output) throws Exception {
    fire("Verify", input, output);
    await(() -> current() instanceof Alert);
    // The text is taken before OK dismisses the Alert.
    String text = ((Alert) current()).getString();
    fire("OK");
    await(() -> current() instanceof Form);
    return text;
  }

  @Test public void verifyWritesTheClass() throws Exception {
    ecj(CLDC, "public class Hello { int f(int x) { return x + 1; } }");
    start("zalvinia.Zalvinia");
    assertEquals("Preverifing - Ok!\n Verified ClassFile:\nroot1/out/Hello.class", verify("root1/in/Hello.class", "root1/out/"));
    // no branch, no handler: nothing to add, so the class comes out as it went in
    assertArrayEquals(Files.readAllBytes(new File(in, "Hello.class").toPath()), Files.readAllBytes(new File(out, "Hello.class").toPath()));
  }

  @Test public void exitDestroysTheMidlet() throws Exception {
    start("zalvinia.Zalvinia");
    fire("Exit");
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  Form runStart(String input, String output) throws Exception {
    start("prv.Zalvinia");
    fire("Начать", input, output);
    Form f = (Form) current();
    // f is the Form shown right after Начать; the wait lasts until its title and single item show
    // the finished result.
    await(() -> "Результат:".equals(f.getTitle()) && f.size() == 1);
    return f;
  }

  @Test public void startPreverifiesAFolder() throws Exception {
    ecj(CLDC, "public class A extends B { Object f(boolean x) { return x ? new A() : new B(); } }", "public class B { }");
    Form f = runStart("root1/in/", "root1/out/");
    assertEquals("Готово - Ok! Сохранен class файл в:\nroot1/out/", ((StringItem) f.get(0)).getText());
    assertTrue(new File(out, "B.class").isFile());
    // a new A and a new B meet as B, A's superclass, which is found among the classes of the folder
    assertEquals("14: A I |;21: A I | B;", stackMap(written("A"), "f"));
    // The emulator's log is captured so the open-connection count it reports on exit can be
    // checked.
    Vector<String> log = new Vector<>();
    org.microemu.log.LoggerAppender appender = e -> log.add(e.getMessage());
    org.microemu.log.Logger.addAppender(appender);
    fire("Выход");
    org.microemu.log.Logger.removeAppender(appender);
    // left open: the two folders, for each class its entry and its written file, and written("A")
    assertTrue(log.toString(), log.contains("Still has 7 open file connections"));
  }

  @Test public void exitKeepsThePathsForTheNextStart() throws Exception {
    runStart("root1/in/", "root1/out/"); // only Начать copies the fields into what Выход saves
    fire("Выход");
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    start("prv.Zalvinia");
    Form f = (Form) current();
    assertEquals("root1/in/", ((TextField) f.get(0)).getString());
    assertEquals("root1/out/", ((TextField) f.get(1)).getString());
  }

  @Test public void verifyRefusesThenVerifiesAGoodClass() throws Exception {
    ecj("-source 1.3 -target 1.3", "public class Sub { void m() { try { m(); } finally { m(); } } }");
    ecj(CLDC, "public class Nat { native void m(); }", "public class Hello { }");
    start("zalvinia.Zalvinia");
    assertThat(verify("root1/in/Sub.class", "root1/out/"), startsWith("Error: Sub.m()V: jsr"));
    assertEquals("Error: Nat.m()V: native method", verify("root1/in/Nat.class", "root1/out/"));
    // A missing input is reported as a read error.
    assertEquals("Error: Can't read [Nope.class] (No such file or directory)", verify("root1/in/Nope.class", "root1/out/"));
    // root1/nodir/ ends in '/' but names no folder, so OutputFactory refuses it and the MIDlet
    // reports a write error.
    assertThat(verify("root1/in/Hello.class", "root1/nodir/"), startsWith("Error: Can't write ["));
    assertEquals("Error: The output ClassFile [Hello.class] must be different from all input ClassFile.", verify("root1/in/Hello.class", "root1/in/Hello.class"));
    assertThat(verify("root1/in/Hello.class", "root1/out/"), startsWith("Preverifing - Ok!"));
    // Only the last, successful run left a file in out.
    assertArrayEquals(new String[] {"Hello.class"}, out.list());
  }

  /** Reads root1/out/NAME.class back with the project's own reader. */
  static ProgramClass written(String name) throws Exception {
    Processor p = new Processor();
    // The path resolves through the file system registered in start, so it names fs/root1/out.
    FileLocation l = FileLocation.open("file:///root1/out/" + name + ".class");
    new ClassReader(p, new ProcessorAdapter(p)).accept(new FileEntry(l, l));
    return p.findClass(name);
  }

  /** The StackMap of a method: "offset: locals | stack" per entry; a StackMapTable left is named. */
  static String stackMap(ProgramClass c, String name) throws Exception {
    StringBuilder s = new StringBuilder();
    for (Object o : c.methods) {
      ProgramClass.Method m = (ProgramClass.Method) o;
      // Methods with other names skip all of their code attributes.
      for (int a = 0; a < m.codeAttributes.size() && m.getName().equals(name); a++) {
        byte[] b = (byte[]) m.codeAttributes.elementAt(a);
        String kind = c.getString(ProgramClass.u2(b, 0));
        s.append(kind.equals("StackMapTable") ? "StackMapTable;" : "");
        // Skips the attribute's u2 name index and u4 length.
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 6, b.length - 6));
        // A StackMap starts with a u2 entry count; for any other attribute the count is 0, so a
        // StackMapTable is only named.
        for (int n = kind.equals("StackMap") ? d.readUnsignedShort() : 0; n > 0; n--) {
          s.append(d.readUnsignedShort()).append(":");
          // Part 0 is the locals and part 1 the stack, each a u2 count followed by its items.
          for (int part = 0; part < 2; part++) {
            for (int k = d.readUnsignedShort(); k > 0; k--) {
              int tag = d.readUnsignedByte();
              // Tag 7 is an object with a u2 class index, tag 8 an uninitialized object with the
              // u2 offset of its new; tags 0 to 6 print one letter each, e.g. 4 gives J for a
              // long.
              s.append(' ').append(tag == 7 ? c.getClassName(d.readUnsignedShort()) : tag == 8 ? "new@" + d.readUnsignedShort() : "TIFDJNU".substring(tag, tag + 1));
            }
            s.append(part == 0 ? " |" : ";");
          }
        }
      }
    }
    return s.toString();
  }

  @Test public void verifyWritesStackMapsForStackMapTables() throws Exception {
    // Target 1.7 makes the compiler emit StackMapTable, which the verified output must carry as
    // StackMap instead.
    ecj("-source 1.7 -target 1.7", "public class Frames {"
        + " long sum(int n) { long s = 0; for (int i = 0; i < n; i++) s += i; return s; }"
        + " Object make(String x) { try { return new StringBuffer(x == null ? \"a\" : x); } catch (RuntimeException e) { return null; } } }");
    start("zalvinia.Zalvinia");
    verify("root1/in/Frames.class", "root1/out/");
    ProgramClass c = written("Frames");
    // a loop over a long local; an uninitialized object across a branch; a handler
    assertEquals("8: Frames I J I |;17: Frames I J I |;", stackMap(c, "sum"));
    // new@0 twice is the StringBuffer from the new at offset 0 and its dup, still uninitialized
    // across the ternary; entry 18 is the handler with its exception on the stack.
    assertEquals("13: Frames java/lang/String | new@0 new@0;14: Frames java/lang/String | new@0 new@0 java/lang/String;"
        + "18: Frames java/lang/String | java/lang/RuntimeException;", stackMap(c, "make"));
  }
}
