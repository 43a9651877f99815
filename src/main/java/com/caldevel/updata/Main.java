/*
 * Runs a launcher window that syncs local game files with a server file index and then starts the
 * game in a separate process. On startup, one background task hashes the local directory while an
 * HTTP request fetches the server index. Each of the two finishing paths calls checkClient, and
 * only the call that finds both results present compares the entries, downloads or replaces files,
 * and collects jar entries into jarList. The start button checks the name, screen size and memory
 * fields, then builds a javaw command whose classpath is that jarList. Download callbacks from
 * pool threads share the static lists and progress widgets.
 */
package com.caldevel.updata;

import com.caldevel.updata.adapter.MainMouseAdapter;
import com.caldevel.updata.data.LoadData;
import com.caldevel.updata.data.UserData;
import com.caldevel.updata.http.HttpUtils;
import com.caldevel.updata.http.callback.DownloadCallBack;
import com.caldevel.updata.http.callback.JsonCallBack;
import com.caldevel.updata.utils.CmdUtils;
import com.caldevel.updata.utils.DigestUtil;
import com.caldevel.updata.utils.Log;
import com.caldevel.updata.utils.StaticUtils;
import com.caldevel.updata.utils.UserConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static com.caldevel.updata.utils.StaticUtils.classPath;
import static com.caldevel.updata.utils.StaticUtils.clibraryPath;
import static com.caldevel.updata.utils.StaticUtils.isEmpty;
import static com.caldevel.updata.utils.StaticUtils.isLibraryPathSet;
import static com.caldevel.updata.utils.StaticUtils.jarPath;
import static com.caldevel.updata.utils.StaticUtils.libraryPath;
import static com.caldevel.updata.utils.StaticUtils.minecraftAssets;
import static com.caldevel.updata.utils.StaticUtils.minecraftDirs;
import static com.caldevel.updata.utils.StaticUtils.minecraftUpper;
import static com.caldevel.updata.utils.StaticUtils.separator;
import static com.caldevel.updata.utils.StaticUtils.userDir;
import static com.caldevel.updata.utils.ThreadPoolUtils.parallelExecute;
import static com.caldevel.updata.utils.ThreadPoolUtils.singleExecute;

/**
 * Holds all launcher state in static fields, because lambdas and anonymous Swing components
 * running on several pool threads reach it.
 */
@SuppressWarnings("all")
public class Main {
    /**
     * 本地文件索引是否建立完成
     */
    private static volatile boolean recursionComplete = false;
    /**
     * Undecorated frame that shows only the background image; the transparent jDialog laid over it
     * holds every control.
     */
    private static JFrame windows;
    /**
     * 服务器文件信息
     */
    private static volatile Set<LoadData> loadData;
    /**
     * 状态描述文本框
     */
    private static JLabel textField;
    /**
     * 玩家名
     */
    private static JTextField playerName;
    /**
     * jar缓存集合
     */
    private static List<LoadData> jarList;
    /**
     * 下载错误集合
     */
    private static List<LoadData> downloadError;
    /**
     * 文件下载进度文本集合
     */
    private static Map<Long, List<Component>> textViews;
    /**
     * 本地文件计算进度条
     */
    private static JProgressBar localFile;
    /**
     * 建立本地文件索引, 完成后比对服务器文件
     */
    static Runnable run = () -> {
        // Cleared first so that a checkClient call made during a rebuild of the index does nothing
        // until hashing finishes again.
        recursionComplete = false;
        // Hashes every file under userDir into DigestUtil's local list, and the callback moves the
        // local-file bar to the running count.
        DigestUtil.getDirMD5(new File(userDir), userDir, true, count -> Main.localFile.setValue(count));
        recursionComplete = true;
        // Called after the flag is set so that, if the server index arrived first, this call does
        // the comparison.
        checkClient();
    };
    /**
     * 下载进度条
     */
    private static JProgressBar downloadCount;
    /**
     * 服务器请求状态文本
     */

    private static JLabel serverSynchronization;
    /**
     * 基础组件窗口
     */
    private static JDialog jDialog;
    /**
     * 内存配置输入框
     */
    private static JTextField ramSettings;
    /**
     * 设置窗口宽度输入框
     */
    private static JTextField clientWidth;
    /**
     * 设置窗口高度输入框
     */
    private static JTextField clientHeight;
    /**
     * 用户数据
     */
    private static UserData userData;

    public static void main(String[] args) {
        // Logs the resolved path settings once at startup.
        Log.d(userDir + "\n" + classPath + "\n" + jarPath + "\n" + libraryPath + "\n" + separator + "\n是否指定LibraryPath路径" + isLibraryPathSet);

        // Copy-on-write lists because download callbacks on pool threads add to and remove from
        // them while other threads iterate them.
        jarList = new CopyOnWriteArrayList<>();
        textViews = new HashMap<>();
        downloadError = new CopyOnWriteArrayList<>();

        // Deletes servers.dat under the game directory through the Windows command shell; the del
        // argument is whatever Log.d returns for that path.
        CmdUtils.exec(new String[]{"cmd", "/c", "del", Log.d(minecraftDirs + separator + "servers.dat")});//删除预安装的服务器信息文件

        // Must run before the frame is built, because the text fields below are filled from
        // userData.
        userData = UserConfig.readConfig();//读取本地的用户信息

        windows = new JFrame() {
            {
                setSize(1024, 576);
                setUndecorated(true);
                setLocationRelativeTo(null);
                setLayout(null);
                setVisible(true);
                add(new JLabel(new ImageIcon(minecraftDirs + separator + "screenshots" + separator + "2019-06-16_20.15.44.png")) {
                    {
                        setBounds(0, 0, 1024, 576);

                    }
                });
            }
        };
        // Overlay dialog with the same size as the frame; the second setLocation call centres it,
        // the same way the frame is centred, so the two line up.
        jDialog = new JDialog(windows, "") {
            {
                setBounds(0, 0, windows.getWidth(), windows.getHeight());
                setLocation(windows.getLocation());
                setLayout(null);
                setLocationRelativeTo(null);
                setUndecorated(true);
                setVisible(true);
                add(new JPanel() {
                    {
                        setBounds(0, 0, 300, windows.getHeight());
                        setLayout(null);
                        setBackground(new Color(255, 255, 255, 80));
                        add(new JButton() {
                            {
                                setText("关闭");
                                setBounds(30, 30, 20, 20);
                                addActionListener(event -> {
                                    // The exit call sits in finally so the process still ends if
                                    // cancelling the pending HTTP requests throws.
                                    try {HttpUtils.cancelAll();System.setSecurityManager(new SecurityManager());}finally {System.exit(0);}

                                });
                            }
                        });
                        add(new JLabel("玩家名", JLabel.CENTER) {
                            {
                                setForeground(Color.magenta);
                                setBounds(30, 100, 100, 20);
                                setBorder(null);
                                setOpaque(true);
                                setBackground(Color.white);
                            }
                        });
                        playerName = (JTextField) add(new JTextField(userData.getUserName()) {
                            {
                                setBounds(130, 100, 100, 20);
                                setBackground(Color.CYAN);
                                setBorder(null);
                                // Saves the name on a single-thread executor after each insert or
                                // removal, so every edit is written to the config file in order.
                                getDocument().addDocumentListener(new DocumentListener() {
                                    @Override
                                    public void insertUpdate(DocumentEvent e) {
                                        singleExecute(() -> {
                                            userData.setUserName(getText());
                                            UserConfig.saveConfig(userData);
                                        });
                                    }

                                    @Override
                                    public void removeUpdate(DocumentEvent e) {
                                        // Removals take the same save path, so deleting characters
                                        // is stored too.
                                        insertUpdate(e);
                                    }

                                    @Override
                                    public void changedUpdate(DocumentEvent e) {

                                    }
                                });
                            }
                        });

                        add(new JLabel("内存设置", JLabel.CENTER) {
                            {
                                setForeground(Color.magenta);
                                setBounds(30, 122, 100, 20);
                                setBorder(null);
                                setOpaque(true);
                                setBackground(Color.white);
                            }
                        });
                        ramSettings = (JTextField) add(new JTextField(userData.getRAM()) {
                            {
                                setBounds(130, 122, 100, 20);
                                setBackground(Color.CYAN);
                                setBorder(null);
                            }
                        });

                        add(new JLabel("设置屏幕尺寸", JLabel.CENTER) {
                            {
                                setForeground(Color.magenta);
                                setBounds(30, 144, 200, 20);
                                setBorder(null);
                                setOpaque(true);
                                setBackground(Color.white);
                            }
                        });

                        clientWidth = (JTextField) add(new JTextField(userData.getClientWidth()) {
                            {
                                setBounds(30, 164, 100, 20);
                                setBackground(Color.CYAN);
                                setBorder(null);
                                getDocument().addDocumentListener(new DocumentListener() {
                                    @Override
                                    public void insertUpdate(DocumentEvent e) {
                                        // Only fills in the height for an all-digit width of at
                                        // least 1024, using 16:9 with integer division; for
                                        // example 1920 / 16 * 9 = 1080.
                                        if (getText().matches("[1234567890]+")) {
                                            if (Integer.valueOf(getText()) >= 1024) {
                                                String height = String.valueOf(Integer.valueOf(getText()) / 16 * 9);
                                                // The equality check ends the back-and-forth with
                                                // the height listener: 1920 gives 1080, 1080 gives
                                                // 1920 back, so nothing more is written.
                                                if (!clientHeight.getText().equals(height))
                                                    singleExecute(() -> Main.clientHeight.setText(height));
                                            }
                                        }
                                    }

                                    @Override
                                    public void removeUpdate(DocumentEvent e) {

                                    }

                                    @Override
                                    public void changedUpdate(DocumentEvent e) {

                                    }
                                });
                            }
                        });
                        clientHeight = (JTextField) add(new JTextField(userData.getClientHeight()) {
                            {
                                setBounds(130, 164, 100, 20);
                                setBackground(Color.CYAN);
                                setBorder(null);
                                getDocument().addDocumentListener(new DocumentListener() {
                                    @Override
                                    public void insertUpdate(DocumentEvent e) {
                                        // Mirror of the width rule: an all-digit height of at
                                        // least 576 sets width = height / 9 * 16, for example 1080
                                        // / 9 * 16 = 1920.
                                        if (getText().matches("[1234567890]+")) {
                                            if (Integer.valueOf(getText()) >= 576) {
                                                String width = String.valueOf(Integer.valueOf(getText()) / 9 * 16);
                                                if (!clientWidth.getText().equals(width))
                                                    singleExecute(() -> Main.clientWidth.setText(width));
                                            }
                                        }
                                    }

                                    @Override
                                    public void removeUpdate(DocumentEvent e) {

                                    }

                                    @Override
                                    public void changedUpdate(DocumentEvent e) {

                                    }
                                });
                            }
                        });

                        add(new JButton("重试") {
                            {
                                setBounds(160, 516, 110, 30);
                                setBorder(null);
                                setBackground(new Color(255, 255, 255, 200));
                                // Fetches the server index again; its success handler reruns
                                // checkClient, which clears jarList and downloadError before
                                // rebuilding them.
                                addActionListener(e -> parallelExecute(() -> getLoadDataList()));
                            }
                        });
                        add(new JButton("开始游戏") {
                            {
                                setBounds(30, 516, 100, 30);
                                setBorder(null);

                                // Checks run in this order on a pool thread: jar list not empty,
                                // then player name, then both sizes present, all digits and at
                                // least 1024 by 576; each failure only writes a message to the
                                // status label.
                                addActionListener(e -> {
                                    parallelExecute(() -> {
                                        if (jarList.size() != 0) {
                                            if (isEmpty(playerName.getText())) {
                                                textField.setText("请先输入玩家名");
                                            } else {
                                                if (!(isEmpty(clientWidth.getText()) || isEmpty(clientHeight.getText()))) {
                                                    if (clientWidth.getText().matches("[1234567890]+") && clientHeight.getText().matches("[1234567890]+") &&
                                                            Integer.valueOf(clientWidth.getText()) >= 1024 && Integer.valueOf(clientHeight.getText()) >= 576) {
                                                        // The UUID comes from the name bytes (type 3,
                                                        // name-based), so the same player name always gets
                                                        // the same UUID on every launch.
                                                        launchMain(new String[]{
                                                                "--version ", "Mcndyx", "--userProperties ${user_properties}", "--tweakClass cpw.mods.fml.common.launcher.FMLTweaker",
                                                                "--username", playerName.getText(),
                                                                "--gameDir", "\"" + minecraftDirs + "\"",
                                                                "--assetsDir", "\"" + minecraftAssets + "\"",
                                                                "--assetIndex", "1.7.10", "--uuid",
                                                                UUID.nameUUIDFromBytes(playerName.getText().getBytes()).toString(), "--accessToken", "${auth_access_token}", "--userType", "Legacy",
                                                                "--versionType", "Forge", "--height", clientHeight.getText(), "--width", clientWidth.getText(),
                                                        });
                                                    } else {
                                                        textField.setText("请先设置正确的屏幕尺寸");
                                                    }
                                                } else {
                                                    textField.setText("请先设置正确的屏幕尺寸");
                                                }
                                            }
                                        } else {
                                            textField.setText("请先加载jar");
                                        }
                                    });
                                });
                            }
                        });
                    }
                });
                add(new JPanel() {
                    {
                        setBounds(300, 0, 724, windows.getHeight());
                        setLayout(null);
                        setBackground(new Color(255, 255, 255, 0));
                        add(new JPanel() {
                            {
                                setBounds(0, 0, 724, 60);
                                setLayout(new GridLayout(1, 1));
                                setBackground(new Color(255, 255, 255, 215));
                                add(new JButton() {
                                    {
                                        setBackground(new Color(0, 0, 0, 0));
                                    }
                                });
                                // The top bar with its transparent button is built but stays
                                // hidden.
                                setVisible(false);
                            }
                        });
                        add(new JPanel() {
                            {
                                setBounds(0, 516, 724, 60);
                                setLayout(null);
                                setBackground(new Color(255, 255, 255, 215));

                                // Status label for per-file results and validation messages;
                                // several threads call its setText.
                                textField = (JLabel) add(new JLabel("", JLabel.CENTER) {
                                    {
                                        setBounds(10, 30, 704, 30);
                                    }

                                    @Override
                                    public void setText(String text) {
                                        super.setText(text);
                                        // The null check is needed because the JLabel constructor
                                        // calls setText while jDialog is still being built and not
                                        // yet assigned.
                                        if (jDialog != null) {
                                            jDialog.repaint();
                                        }
                                    }
                                });
                                add(new JLabel("正在检索本地文件", JLabel.CENTER) {
                                    {
                                        setBounds(10, 0, 347, 20);
                                    }

                                    @Override
                                    public void setText(String text) {
                                        super.setText(text);
                                        if (jDialog != null) {
                                            jDialog.repaint();
                                        }
                                    }
                                });
                                localFile = (JProgressBar) add(new JProgressBar() {
                                    {
                                        setBounds(10, 20, 347, 12);
                                        // The bar's maximum is the file count under minecraftDirs,
                                        // taken once when the bar is built.
                                        setMaximum(DigestUtil.getFileCount(new File(minecraftDirs)));
                                        setMinimum(0);
                                        setValue(0);
                                        setStringPainted(true);
                                        setBorder(null);
                                    }
                                });
                                serverSynchronization = (JLabel) add(new JLabel("服务器文件同步", JLabel.CENTER) {
                                    {
                                        setBounds(367, 0, 347, 20);
                                    }

                                    @Override
                                    public void setText(String text) {
                                        super.setText(text);
                                        if (jDialog != null) {
                                            jDialog.repaint();
                                        }
                                    }
                                });
                                // Its maximum is set in checkClient, once the combined entry count
                                // is known.
                                downloadCount = (JProgressBar) add(new JProgressBar() {
                                    {
                                        setBounds(367, 20, 347, 12);
                                        setMinimum(0);
                                        setValue(0);
                                        setStringPainted(true);
                                        setBorder(null);
                                    }
                                });
                            }
                        });
                    }
                });
                // Alpha 1 leaves the overlay background almost fully transparent, so the frame's
                // image shows through.
                setBackground(new Color(250, 250, 250, 1));
                repaint();
            }
        };
        new JDialog(windows) {
            {
                setBounds(0, 0, 300, 300);
                // Small tool dialog placed just to the right of the main frame, at the same top
                // edge.
                setLocation(windows.getX() + windows.getWidth(), windows.getY());
                setUndecorated(true);
                setBackground(new Color(255, 255, 255, 80));
                setLayout(new FlowLayout());
                add(new JButton("jar") {
                    {
                        addActionListener(e -> {
                            // Logs the classpath URLs only when Main's class loader is a
                            // URLClassLoader; otherwise the click does nothing.
                            if (Main.class.getClassLoader() instanceof URLClassLoader) {
                                for (URL url : ((URLClassLoader) Main.class.getClassLoader()).getURLs()) {
                                    Log.d(url.toString());
                                }
                            }
                        });
                    }
                });
                add(new JButton("建立本地文件索引") {
                    {
                        // Runs once while the button is built, not on each click, so the local
                        // list is empty before the first index build at startup.
                        DigestUtil.getLoadData().clear();
                        // A later click rebuilds the index without clearing the list, then
                        // compares again against the loaded server index.
                        addActionListener(e -> parallelExecute(run));
                    }
                });
                add(new JButton("找出下载失败的文件") {
                    {
                        addActionListener(e -> {
                            // Lists the entries whose download failed and has not later succeeded,
                            // since downloadSuccess removes them from downloadError.
                            parallelExecute(() -> {
                                Log.d("∨∨∨\n");
                                for (LoadData loadDatum : downloadError) {
                                    Log.d("〉" + loadDatum.getFileRelativePath());
                                }
                                Log.d("∧∧∧\n");
                            });
                        });
                    }
                });
                setVisible(true);
            }
        };
        windows.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Hiding and showing the overlay again brings it back in front of the frame
                // whenever the frame is activated.
                jDialog.setVisible(false);
                jDialog.setVisible(true);
            }
        });
        // The lambda registers the given adapter as both mouse and mouse-motion listener on the
        // window MainMouseAdapter passes in.
        MainMouseAdapter.setAdapter(jDialog, windows, (window, adapter) -> {
            window.addMouseListener(adapter);
            window.addMouseMotionListener(adapter);
        });
        // Local hashing runs in the background while the server request starts here; whichever
        // finishes second triggers the comparison.
        parallelExecute(run);
        getLoadDataList();
    }

    /**
     * Layout cursor for the per-thread download rows; getTexts resets xoff for each new row, and
     * yoff is the top of the first row.
     */
    static int xoff = 10, yoff = 180;

    /**
     * 返回该线程的个人文本展示集合, 如果没有就创建一个并返回
     */
    private synchronized static List<Component> getTexts(long threadID) {
        // Synchronized because download callbacks from several pool threads can ask for rows at
        // the same time.
        if (!textViews.containsKey(threadID)) {
            xoff = 300;
            textViews.put(threadID, new ArrayList<Component>() {
                {
                    add(jDialog.add(new JLabel() {
                        {
                            // textViews.size() is read before the new list is stored, so the first
                            // row sits at y 180, the second at 195, and so on.
                            setBounds(xoff, textViews.size() * 15 + yoff, 300, 12);
                        }
                    }));
                    add(jDialog.add(new JProgressBar() {
                        {
                            // Each row places name, bar and size label at x 300, 600 and 900; the
                            // last label is 124 wide so it ends at 1024, the dialog width.
                            setBounds(xoff += 300, textViews.size() * 15 + yoff, 300, 12);
                            setMaximum(100);
                            setMinimum(1);
                            setValue(0);
                            setStringPainted(true);
                        }
                    }));
                    add(jDialog.add(new JLabel() {
                        {
                            setBounds(xoff += 300, textViews.size() * 15 + yoff, 124, 12);
                        }
                    }));
                }
            });
        }
        return textViews.get(threadID);
    }

    /**
     * 获取文件列表
     */
    private static void getLoadDataList() {
        // Asynchronous request for the server index at StaticUtils.URL plus indexFile; the
        // callbacks report each stage in the server sync label.
        HttpUtils.get(StaticUtils.URL + StaticUtils.indexFile, new JsonCallBack<Set<LoadData>>() {

            @Override
            public void before() {
                super.before();
                serverSynchronization.setText("开始请求服务器文件信息");
            }

            @Override
            public void success(Set<LoadData> loadData) {
                serverSynchronization.setText("请求服务器文件信息完成");
                // Stored in the volatile field before checkClient runs, so the pool thread that
                // runs checkClient sees the new set.
                Main.loadData = loadData;
                parallelExecute(() -> checkClient());
            }

            @Override
            public void error() {
                serverSynchronization.setText("请求服务器文件信息网络错误请重试");
            }

            @Override
            public void fail() {
                serverSynchronization.setText("请求服务器文件信息网络超时或无法连接");
            }

        });
    }

    /**
     * Adds a jar to the system class loader at runtime by calling URLClassLoader.addURL through
     * reflection, and restores the method's original accessibility in finally.
     */
    public static void loadJar(String jarPath) {
        File jarFile = new File(jarPath);
        Method method = null;
        try {
            //通过反射获取类的方法
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        } catch (NoSuchMethodException | SecurityException e1) {
            e1.printStackTrace();
        }
        //记录原有访问权限
        boolean accessible = method.isAccessible();
        try {
            //设置访问权限
            method.setAccessible(true);
            // This cast works only when the system class loader is a URLClassLoader; otherwise the
            // ClassCastException is caught and printed below.
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            URL url = jarFile.toURI().toURL();
            method.invoke(classLoader, url);
            Log.d("加载jar" + jarPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //恢复权限状态
            method.setAccessible(accessible);
        }
    }

    /**
     * Handle of the last started game process; the two stream-reader tasks read this field when
     * they start.
     */
    static Process exec = null;

    /**
     * 拼接启动命令并启动游戏进程, 输出进程日志
     */
    private static void launchMain(String[] args) {
        parallelExecute(() -> {
            // Memory must be all digits and strictly above 1024 MB: "1024" is rejected, while
            // "2048" becomes -Xmx2048m.
            if (ramSettings.getText().matches("[1234567890]+") && Integer.valueOf(ramSettings.getText()) > 1024) {
                textField.setText("正在启动游戏");
                StringBuffer buffer = new StringBuffer("javaw -Xmx" + ramSettings.getText()
                        + "m \"-Dfml.ignoreInvalidMinecraftCertificates=true\" \"-Dfml.ignorePatchDiscrepancies=true\" \"-Djava.library.path="
                        + clibraryPath + "\" -cp ");
                // The whole classpath is quoted once, and each jar is userDir plus its relative
                // path followed by ';', so paths with spaces stay in one argument.
                buffer.append('"');
                for (LoadData loadData : jarList) {
                    buffer.append(userDir).append(loadData.getFileRelativePath()).append(';');
                }
                buffer.append("\"");
                buffer.append(" net.minecraft.launchwrapper.Launch ");
                // Each game argument follows a single space, so entries such as "--userProperties
                // ${user_properties}" go into the command unchanged.
                for (String arg : args) {
                    buffer.append(' ').append(arg);
                }
                exec = CmdUtils.exec(Log.d(buffer.toString()), new File(minecraftDirs));
                assert exec != null;
                // Standard output and error are each drained on their own thread, so the child
                // process does not block on a full pipe buffer.
                parallelExecute(() -> {
                    InputStream inputStream = exec.getInputStream();
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    try {
                        while ((len = inputStream.read(bytes)) != -1) {
                            // Each chunk of up to 1024 bytes is decoded as UTF-8 and logged as it
                            // arrives.
                            Log.d(new String(bytes, 0, len, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        Log.e(e.toString());
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }

                        } catch (IOException e) {
                            Log.e(e.toString());
                        }
                    }
                });
                parallelExecute(() -> {
                    InputStream inputStream = exec.getErrorStream();
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    try {
                        while ((len = inputStream.read(bytes)) != -1) {
                            Log.d(new String(bytes, 0, len, StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        Log.e(e.toString());
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }

                        } catch (IOException e) {
                            Log.e(e.toString());
                        }
                    }
                });
            } else {
                textField.setText("请设置正确的内存数值");
            }
        });
    }

    /**
     * 检索比对本地文件
     */
    private static synchronized void checkClient() {
        // Does its work only when both the server index and the local index exist; since the
        // method is synchronized, two comparisons never run at once.
        if (loadData != null && recursionComplete) {
            serverSynchronization.setText("开始服务器文件同步");
            // Local entries join the server set; because it is a Set, an entry equal to one
            // already present is not added again, so only local-only entries are new.
            loadData.addAll(DigestUtil.getLoadData());
            // The download bar's maximum counts server and local-only entries together.
            downloadCount.setMaximum(loadData.size());
            jarList.clear();
            downloadError.clear();
            for (LoadData loadDatum : loadData) {
                if (loadDatum.serverFile) {
                    // The lookup relies on LoadData equality, which decides which local entry
                    // counts as the same file.
                    if (DigestUtil.getLoadData().indexOf(loadDatum) != -1) {
                        if (loadDatum.isReplace()) {
                            LoadData next = DigestUtil.getLoadData().get(DigestUtil.getLoadData().indexOf(loadDatum));
                            // A file that may be replaced is kept only when both MD5 and SHA-1
                            // match the local copy; otherwise it is deleted and downloaded again.
                            if (loadDatum.getFileMD5().equals(next.getFileMD5()) && loadDatum.getFileSHA1().equals(next.getFileSHA1())) {
                                fileDownLoadSuccess(loadDatum);
                                textField.setText("文件与服务器一致不需要替换" + loadDatum.getFileName());
                            } else {
                                deleteLocalFile(loadDatum.getFileRelativePath());
                                downLoadFile(loadDatum, "替换成功", "替换失败");
                            }
                        } else {
                            // Entries not marked for replacement are kept as they are and still
                            // count as done, so their jars still reach jarList.
                            fileDownLoadSuccess(loadDatum);
                            textField.setText("不替换文件" + loadDatum.getFileName());
                        }
                    } else {
                        // Server entries with no local match are downloaded.
                        downLoadFile(loadDatum, "下载成功", "下载失败");
                    }
                } else {
                    // Entries that are not server files are deleted only when marked for deletion.
                    if (loadDatum.isDelete()) {
                        Log.d(loadDatum.getFileName());
                        deleteLocalFile(loadDatum.getFileRelativePath());
                    }

                }
            }
        }


    }

    /**
     * Deletes one file under minecraftUpper, identified by a path string appended directly to the
     * base.
     */
    private static void deleteLocalFile(String relativePath) {
        if (relativePath == null) {
            return;
        }
        try {
            String basePath = minecraftUpper.trim();
            File base = new File(basePath).getCanonicalFile();
            File target = new File(basePath + relativePath).getCanonicalFile();
            // Both paths are canonical, so a relative path holding ".." that resolves outside the
            // base, to the base itself, or to a directory leaves everything untouched.
            if (target.toPath().startsWith(base.toPath()) && !target.equals(base) && target.isFile()) {
                target.delete();
            }
        } catch (IOException e) {
            Log.e(e.toString());
        }
    }

    /**
     * Shared end step for a kept or downloaded file: it records the entry locally, adds it to the
     * classpath if it is a jar, and moves the download bar.
     */
    private static void fileDownLoadSuccess(LoadData loadDatum) {
        DigestUtil.getLoadData().add(loadDatum);
        addJar(loadDatum);
        // Bar value is the total entry count minus HttpUtils.getCount(); for example 500 entries
        // and a count of 20 give 480.
        singleExecute(() -> downloadCount.setValue(loadData.size() - HttpUtils.getCount()));
    }

    /**
     * Only entries of type "jar" reach jarList, which becomes the game's classpath; entries with
     * an empty type are skipped.
     */
    private static void addJar(LoadData loadDatum) {
        if (!isEmpty(loadDatum.getFileType()) && "jar".equals(loadDatum.getFileType()))
            jarList.add(loadDatum);
    }

    /**
     * 下载请求
     */
    private static void downLoadFile(LoadData loadDatum, String downLoadSuccess, String downLoadFail) {
        // The callback keeps its on-screen row in a field, so the progress updates write to the
        // row taken in downloadReady.
        HttpUtils.downloadRequest(loadDatum, new DownloadCallBack() {
            private List<Component> texts;

            @Override
            public void downloadReady() {
                // Rows are keyed by the id of the thread that calls downloadReady, so downloads
                // that run on the same thread reuse one row.
                texts = getTexts(Thread.currentThread().getId());
                ((JLabel) texts.get(0)).setText(loadDatum.getFileName());
            }

            // Progress is cast to int for the bar, which runs from 1 to 100; the size label shows
            // the downloaded and total sizes joined by separator.
            @Override
            public void downloadProgress(long downloadSize, long totalSize, double progress) {
                ((JProgressBar) texts.get(1)).setValue((int) progress);
                ((JLabel) texts.get(2)).setText(downloadSize + separator + totalSize);
            }

            @Override
            public void downloadSuccess() {
                // A success after a retry removes the entry from the error list, so the
                // failed-files button no longer lists it.
                downloadError.remove(loadDatum);
                textField.setText(loadDatum.getFileName() + downLoadSuccess);
                fileDownLoadSuccess(loadDatum);
            }

            @Override
            public void downloadFail() {
                // The first failure records the entry and sends the same request again with this
                // same callback; a second failure finds it listed and does not retry.
                if (!downloadError.contains(loadDatum)) {//失败的文件只重试一次
                    downloadError.add(loadDatum);
                    HttpUtils.downloadRequest(loadDatum, this);
                }
                // The failure message appears on every failure, including the one that starts the
                // retry.
                textField.setText(loadDatum.getFileName() + downLoadFail);
            }
        });
    }


}
