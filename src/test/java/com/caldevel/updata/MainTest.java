/*
 * Drives the launcher end to end through its Swing windows and its static fields, which are read
 * by reflection, against a local JDK HttpServer that serves a folder IndexJar indexed in a child
 * process. The first test runs one ordered scenario: sync failing with no server, a retry that
 * syncs files, the player name and window size saved to config.json, a game launch whose command
 * line is captured from System.out, window dragging, local reindexing, and the failed-download
 * report. The steps share temp folders, system properties and launcher state, so their order
 * matters. The second test runs the launcher in its own process and checks that Close exits with
 * code 0.
 */
package com.caldevel.updata;

import com.caldevel.updata.http.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void launcherSyncsStartsTheGameAndFindsFailedDownloads() throws Exception {
        // The game folder name contains a space, so the quoting in the launch command is
        // exercised.
        File server = tmp.newFolder("server"), game = tmp.newFolder("my game");
        write(server, ".minecraft/mods/new.jar", "new jar");
        write(server, ".minecraft/mods/changed.jar", "server jar");
        write(server, ".minecraft/config/a.cfg", "server cfg");
        // The game folder holds an outdated jar, a locally edited cfg, a jar the server lacks and
        // servers.dat; later checks expect the jar replaced, the cfg kept, the extra jar deleted
        // and servers.dat removed.
        write(game, ".minecraft/mods/changed.jar", "old jar");
        write(game, ".minecraft/config/a.cfg", "local cfg");
        write(game, ".minecraft/mods/local.jar", "local jar");
        write(game, ".minecraft/servers.dat", "servers");
        int port;
        // Port 0 picks a free port, and the socket is closed right away so HttpServer can bind it
        // later; nothing listens there until then.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("user.dir", game.getPath());
        System.setProperty("updata.url", "http://127.0.0.1:" + port + "/");
        // 相对路径以"/"开头; JDK的HttpServer不接受以"//"开头的请求路径
        System.setProperty("updata.fileUrl", "http://127.0.0.1:" + port);
        // Autoflush makes the launcher's printed output visible to toString while polling.
        System.setOut(new PrintStream(out, true, "UTF-8"));

        // 服务器未启动
        Main.main(new String[0]);
        // With nothing listening on the port, the sync label must show the timeout or unreachable
        // message.
        waitFor("无法连接", () -> "请求服务器文件信息网络超时或无法连接".equals(this.<JLabel>field("serverSynchronization").getText()));
        // config.json is written with UserData's defaults even though no server answered.
        assertEquals("{\"userName\":\"\",\"RAM\":\"2048\",\"clientWidth\":\"1024\",\"clientHeight\":\"576\"}", read(game, ".minecraft/config.json").trim());
        waitFor("servers.dat已删除", () -> !new File(game, ".minecraft/servers.dat").exists());

        // 服务器文件夹由IndexJar在自己的进程里建立索引, 然后启动服务器, 重试
        assertTrue(start(server, IndexJar.class.getName()).waitFor(60, TimeUnit.SECONDS));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            // The request path, such as /.minecraft/mods/new.jar, maps onto the server folder, and
            // missing files get a 404.
            File file = new File(server, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // broken.jar: 连接在文件传完前断开
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length + (file.getName().equals("broken.jar") ? 1 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        button("重试").doClick();
        // HttpUtils.getCount() of 0 is taken to mean downloads are finished; the server jar must
        // win and the local-only jar must be gone.
        waitFor("同步", () -> new File(game, ".minecraft/mods/new.jar").exists() && !new File(game, ".minecraft/mods/local.jar").exists()
                && "server jar".equals(read(game, ".minecraft/mods/changed.jar")) && HttpUtils.getCount() == 0);
        assertEquals("new jar", read(game, ".minecraft/mods/new.jar"));
        // The cfg keeps its local content, matching the replace false that IndexJar gives cfg
        // files.
        assertEquals("local cfg", read(game, ".minecraft/config/a.cfg"));

        // 玩家名与屏幕尺寸
        button("开始游戏").doClick();
        // Starting with an empty name puts the prompt into the textField label instead of
        // launching.
        waitFor("请先输入玩家名", () -> "请先输入玩家名".equals(this.<JLabel>field("textField").getText()));
        SwingUtilities.invokeAndWait(() -> this.<JTextField>field("playerName").setText("Steven"));
        // Typing alone saves the name to config.json, with no button press.
        waitFor("玩家名已保存", () -> read(game, ".minecraft/config.json").contains("\"userName\":\"Steven\""));
        // Removing one character at offset 5 turns Steven into Steve, which checks that deletions
        // are saved too.
        this.<JTextField>field("playerName").getDocument().remove(5, 1);
        waitFor("删除的字也保存", () -> read(game, ".minecraft/config.json").contains("\"userName\":\"Steve\""));
        SwingUtilities.invokeAndWait(() -> this.<JTextField>field("clientWidth").setText("1280"));
        // A width of 1280 must yield a height of 720, that is 1280*9/16 for 16:9.
        waitFor("高度720", () -> "720".equals(this.<JTextField>field("clientHeight").getText()));

        // 开始游戏: javaw替身的输出经启动器转出
        button("开始游戏").doClick();
        // The launched process prints a marked line that the launcher copies to System.out; only
        // the first line after the marker is checked.
        waitFor("javaw", () -> out.toString("UTF-8").contains("javaw stand-in:"));
        String output = out.toString("UTF-8");
        String line = output.substring(output.indexOf("javaw stand-in:")).split("\n")[0];
        String mods = game.getPath() + "/.minecraft/mods/";
        // Memory is the default 2048 MB, and the name and size come from the edits above.
        assertTrue(line, line.contains("-Xmx2048m") && line.contains("--username Steve") && line.contains("--height 720 --width 1280"));
        assertTrue(line, line.contains("--gameDir \"" + game.getPath() + "/.minecraft\" --assetsDir \"" + game.getPath() + "/.minecraft/assets\""));
        // The classpath must hold exactly two entries under mods, each new.jar or changed.jar
        // followed by ";", so local.jar is absent.
        assertTrue(line, line.matches(".* -cp \"(" + mods + "(new|changed)\\.jar;){2}\" .*"));

        // 拖动面板移动两个窗口
        JDialog dialog = field("jDialog");
        JFrame frame = field("windows");
        Point dialogAt = dialog.getLocation(), frameAt = frame.getLocation();
        SwingUtilities.invokeAndWait(() -> {
            // A press at (150,400) and a drag to (190,430) give an offset of 40,30, which both the
            // dialog and the frame must move by.
            dialog.dispatchEvent(new MouseEvent(dialog, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 150, 400, 1, false, MouseEvent.BUTTON1));
            dialog.dispatchEvent(new MouseEvent(dialog, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 190, 430, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(dialogAt.x + 40, dialogAt.y + 30), dialog.getLocation());
        assertEquals(new Point(frameAt.x + 40, frameAt.y + 30), frame.getLocation());

        // 建立本地文件索引: 仅本地有的mods文件被删除
        write(game, ".minecraft/mods/extra.jar", "extra jar");
        // Rebuilding the local index must delete a mods file that the server index does not list.
        button("建立本地文件索引").doClick();
        waitFor("extra.jar已删除", () -> !new File(game, ".minecraft/mods/extra.jar").exists());

        // 服务器上没有的文件与传输中断的文件: 各重试一次后记为下载失败, 中断的文件被删除
        write(server, ".minecraft/mods/broken.jar", "broken jar");
        // Two entries are prepended inside the JSON array: ghost.jar has no file on the server, so
        // it gets a 404, and broken.jar is cut short by the handler.
        write(server, "client.json", read(server, "client.json").replaceFirst("\\[",
                "[{\"a\":\"ghost.jar\",\"b\":\"jar\",\"c\":\"/.minecraft/mods/ghost.jar\",\"d\":\"0\",\"e\":\"0\",\"f\":\"1\",\"k\":true,\"n\":true},"
                + "{\"a\":\"broken.jar\",\"b\":\"jar\",\"c\":\"/.minecraft/mods/broken.jar\",\"d\":\"0\",\"e\":\"0\",\"f\":\"11\",\"k\":true,\"n\":true},"));
        button("重试").doClick();
        // Both entries must end up in downloadError after their retries, and the partial
        // broken.jar must be deleted.
        waitFor("重试结束", () -> this.<List<?>>field("downloadError").size() == 2 && HttpUtils.getCount() == 0
                && !new File(game, ".minecraft/mods/broken.jar").exists());
        // Clears earlier output so that only the report is parsed.
        out.reset();
        button("找出下载失败的文件").doClick();
        waitFor("下载失败的文件", () -> out.toString("UTF-8").contains("∧∧∧"));
        // The report sits between a ∨∨∨ line followed by a blank line and a ∧∧∧ line, and each
        // path line starts with 〉.
        List<String> failed = Arrays.asList(out.toString("UTF-8").split("∨∨∨\n\n")[1].split("\n∧∧∧")[0].split("\n"));
        // Sorting makes the comparison independent of report order.
        Collections.sort(failed);
        assertEquals(Arrays.asList("〉/.minecraft/mods/broken.jar", "〉/.minecraft/mods/ghost.jar"), failed);
    }

    @Test
    public void closeExits() throws Exception {
        File dir = tmp.newFolder("close");
        write(dir, ".minecraft/config.json", "{");// 坏的配置文件: 启动器照常打开
        // Port 1 has nothing listening, and the child JVM runs MainTest.main below.
        Process launcher = start(dir, "-Dupdata.url=http://127.0.0.1:1/", MainTest.class.getName());
        try {
            // Close must end the child JVM within 60 s with status 0; destroyForcibly in finally
            // stops a child that hangs.
            assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, launcher.exitValue());
        } finally {
            launcher.destroyForcibly();
        }
    }

    /** closeExits的进程: 启动器打开后点关闭 */
    public static void main(String[] args) {
        // Opens the launcher in this child JVM, then clicks Close, and the test expects the
        // process to end.
        Main.main(args);
        button("关闭").doClick();
    }

    /** 在dir里用自己的进程运行 java -cp 测试类路径 args..., 输出写入日志 */
    private Process start(File dir, String... args) throws Exception {
        // Uses the same java binary and classpath as the running tests, so the child can load the
        // test and launcher classes.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // stderr is merged into a log named after the folder, created in the temp root.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(tmp.newFile(dir.getName() + ".log")).start();
    }

    static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates parent folders so nested paths such as .minecraft/mods can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field field = Main.class.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) works only for static fields; a missing field fails the test as an
            // AssertionError.
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static JButton button(String text) {
        // Searches every open window depth first and returns the first button whose text matches
        // exactly.
        for (Window window : Window.getWindows()) {
            JButton button = find(window, text);
            if (button != null) {
                return button;
            }
        }
        throw new AssertionError("没有按钮 " + text);
    }

    private static JButton find(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            JButton button = child instanceof Container ? find((Container) child, text) : null;
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    private static void waitFor(String what, Callable<Boolean> check) throws Exception {
        // Polls every 50 ms for up to 30 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!passes(check)) {
            if (System.currentTimeMillis() > end) {
                fail("超时: " + what);
            }
            Thread.sleep(50);
        }
    }

    /** 文件正在被替换时读取会失败, 算作尚未完成 */
    private static boolean passes(Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception e) {
            return false;
        }
    }
}
