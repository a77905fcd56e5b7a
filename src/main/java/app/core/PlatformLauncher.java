package app.core;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * 启动平台浏览器
 */
public class PlatformLauncher implements Runnable{

    // 单例对象
    private static PlatformLauncher instance;

    // 目标应用程序
    private MIDlet midlet;

    //浏览器的地址
    private String url;

    // 构造函数
    private PlatformLauncher() {
    }

    // 创建单例
    public static PlatformLauncher getInstance() {
        if (instance == null) {
            instance = new PlatformLauncher();
        }
        return instance;
    }

    /**
     * 在前台启动
     * @param midlet 目标应用程序
     * @param url    url启动的目的地址
     */
    public void launch(MIDlet midlet, String url) {
        // 不在后台启动
        launchInBackground(midlet, url, false);
    }

    /**
     * 在后台启动
     *
     * @param midlet 目标应用程序
     * @param url    url启动的目的地址
     * @param background 如果在后台启动，则为true，否则为false
     */
    public void launchInBackground(MIDlet midlet,
                                   String url,
                                   boolean background) {
        // 设置取得资源
        this.midlet = midlet;
        this.url = url;

        // 启动应用
        if (background) {
            // 初始化线程; each background launch gets its own launcher, so a later launch cannot
            // replace the url that its thread opens.
            PlatformLauncher launcher = new PlatformLauncher();
            launcher.midlet = midlet;
            launcher.url = url;
            new Thread(launcher).start();
        } else {
            // 启动平台要求
            openUrl();
        }
    }

    // 线程启动函数
    public void run() {
        // 启动平台要求
        openUrl();
    }

    // 启动函数
    private void openUrl() {
        try {
            // 平台要求打开URL
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // A missing connection handler is only printed; callers get no signal.
            e.printStackTrace();
        }
    }
}
