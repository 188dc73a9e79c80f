/*
 * Ties the MIDlet lifecycle to one GameCanvas: the first start builds it, shows it and runs it on
 * its own thread; later starts reshow it and reset the frame timer, pause hides it, and destroy or
 * exit shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet midlet; //MIDlet实例
    public static GameCanvas canvas = null; //画布类实例
    public static Thread gameThread; //游戏线程

    public GameMidlet() {
        midlet = this;
        canvas = null;
    }
    
    public final void startApp() {
        // The canvas is null only before the first start, so the game thread is created once and
        // resumes take the else branch.
        if (canvas == null) {
            canvas = new GameCanvas(Display.getDisplay(this));
            Display.getDisplay(midlet).setCurrent(canvas); //设置为当前屏幕
            gameThread = new Thread(canvas); //生成游戏线程
            gameThread.start(); //启动游戏线程
        } 
        else {
            Display.getDisplay(midlet).setCurrent(canvas); //设置为当前屏幕
            canvas.showNotify();
            GameCanvas.resetFrameTimer(); //恢复运行
        }
    }
    
    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
    }
    
    public final void destroyApp(boolean flag) {
        // Skips shutdown when startApp never created a canvas.
        if(canvas != null)
            GameCanvas.shutdown();
    }
    
    //退出程序
    public static void exit() {
        // Any exception from destroying is swallowed, so exit returns without error.
        try {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } catch (Exception exception) { }
    }
}
