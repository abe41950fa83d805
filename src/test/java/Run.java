import java.awt.event.WindowEvent;
import java.util.Arrays;

/**
 * Runs the editor (MPJApp) or a Player (MPJField) in a JVM of its own, since ending it calls
 * System.exit. It starts the given main as java -jar does, presses OK on every message box, prints
 * what the window shows and takes the steps named after the main class.
 */
public class Run {
    public static void main(String[] args) {
        Thread boxes = new Thread(() -> {
            while (true) {
                try {
                    System.out.println("box: " + Gui.answer());
                } catch (AssertionError e) {
                    // no box yet
                }
            }
        });
        boxes.setDaemon(true);
        boxes.start();
        if (args[0].equals("MPJField")) {
            MPJField.main(new String[0]);
        } else {
            MPJApp.main(new String[0]);
        }
        MPJApp app = Gui.findApp();
        Gui.waitReady(app);
        for (String step : Arrays.copyOfRange(args, 1, args.length)) {
            if (step.equals("show")) {
                show(app);
            } else if (step.equals("start")) {
                Gui.clickAndWait(app.menuItemStart);
                Gui.waitReady(app);
            } else if (step.equals("place")) {
                // Moved only: without a window manager, X reports a resize made before the move
                // late, and AWT then takes the old place for the window's own.
                Gui.onEdt(() -> app.setLocation(40, 30));
            } else if (step.equals("fullscreen")) {
                Gui.clickAndWait(app.menuItemFullscreen);
            } else if (step.equals("info")) {
                Gui.click(app.menuItemInfo);
                Gui.waitFor(app.infoDialog::isShowing);
                System.out.println("author: " + app.infoDialog.infoPanel.getAuther());
                System.out.println("comment: " + app.infoDialog.infoPanel.getComment());
                Gui.clickAndWait(app.infoDialog.buttonOk);
            } else if (step.equals("exit")) {
                Gui.click(app.menuItemExit);
            } else if (step.equals("close")) {
                Gui.onEdt(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
            }
        }
    }

    private static void show(MPJApp app) {
        MPJField f = app.jigsawField;
        StringBuilder menus = new StringBuilder();
        for (int m = 0; m < app.mainMenu.getMenuCount(); m++) {
            for (int i = 0; i < app.mainMenu.getMenu(m).getItemCount(); i++) {
                if (app.mainMenu.getMenu(m).getItem(i) != null) {
                    menus.append(app.mainMenu.getMenu(m).getItem(i).getText()).append(' ');
                }
            }
        }
        StringBuilder pieces = new StringBuilder();
        for (MPJPiece p : f.pieces) {
            pieces.append(p.px).append(',').append(p.py).append(' ');
        }
        System.out.println("title: " + app.getTitle());
        System.out.println("menus: " + menus);
        System.out.println("state: " + app.fieldStatusState.getText());
        System.out.println("pieces: " + pieces);
        System.out.println("groups: " + Arrays.toString(f.group));
        System.out.println("back: " + Integer.toHexString(f.getBackground().getRGB()) + " " + (f.backImage != null));
        System.out.println("window: " + app.getBounds() + " full " + app.fullscreenFrame.isVisible());
    }
}
