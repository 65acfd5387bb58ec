/*
 * Starts an external server command while a progress window is shown, then reports success or
 * failure in a message box and exits the JVM. The constructor parses the options, builds the
 * command line, opens a tiny owner frame and wires a 50 ms Swing timer to a ProgressContext that
 * links this job to the progress frame. runJob starts the ServerLauncher and polls it, and
 * finalizeJob picks its message from hasSucceeded(). Resource strings come from a static bundle,
 * with "%s" replaced by the product name, which -P changes for every lookup made after parsing.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import zenvizo.adt.ProgressContext;
import zenvizo.adt.ProgressThread;
import zenvizo.install.ServerLauncher;
import zenvizo.ui.BackgroundImagePanel;
import zenvizo.ui.util.IconResourceLoader;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIFactory;

public class Launcher extends ProgressThread {

   private static ResourceBundle rsc=ResourceBundle.getBundle("zenvizo.tools.resources.Resources",Locale.getDefault());
   public static ResourceLoader resLoader = new ResourceLoader(rsc,null);
   public static IconResourceLoader iconLoader = new IconResourceLoader(rsc);
   static {
      iconLoader.setImagePath("zenvizo/tools/resources/");
   }
   ServerLauncher serverLauncher;
   String title="starting";
   String operation="started";
   JFrame frame;
   static String product="Zenvizo";
   Timer timer;
   
   public static void main(String[] args) {
	  // Set before any Swing component is created; if this look and feel cannot be loaded, the
	  // exception is ignored and the default look stays.
	  try {
		  UIManager.setLookAndFeel( "de.muntjak.tinylookandfeel.TinyLookAndFeel" );  
	  } catch (Exception e) {
	  }
	  Launcher launcher=new Launcher(args);
      launcher.start();
   }
   Launcher(String[] args) {
      String command=null;
      boolean debug=false;
      ArrayList<String> cmdLine=new ArrayList<String>();
      for(int i=0;i<args.length;i++) {
         // A value option is taken only when another argument follows it, and ++i consumes that
         // value so it is not read again as an option; -p may repeat, each value appended in
         // order.
         if("-c".equals(args[i]) && i<args.length-1) {
            command=args[++i];
         } else if("-p".equals(args[i]) && i<args.length-1) {
            cmdLine.add(args[++i]);
         } else if("-P".equals(args[i]) && i<args.length-1) {
            product=args[++i];
         } else if("-t".equals(args[i]) && i<args.length-1) {
            title=args[++i];
         } else if("-o".equals(args[i]) && i<args.length-1) {
            operation=args[++i];
         } else if("-d".equals(args[i])) {
            debug=true;
         }
      }
      if(command!=null) {
         File cmd=new File(command);
         // A relative command is resolved only when zenvizo.home is set. For example,
         // zenvizo.home=/opt/j and -c run.sh give /opt/j/bin/run.sh with a '/' separator.
         if(!cmd.isAbsolute() && System.getProperty("zenvizo.home")!=null) {
            StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append(command);
            command=sb.toString();
         }
      }
      // The command goes first, ahead of every -p parameter; without -c this first element is
      // null.
      cmdLine.add(0,command);
      String[] cmd=cmdLine.toArray(new String[cmdLine.size()]);
      frame=new JFrame();
      frame.setTitle(" "+getResourceString(title)+" ");
      Dimension scsz=Toolkit.getDefaultToolkit().getScreenSize();
      // The 1x1 undecorated frame is centred on screen and serves as owner for the progress frame
      // and the message box; half of size 1 is 0 in integer division, so a 1920x1080 screen gives
      // location 960,540.
      frame.setSize(1,1);
      Dimension sz=frame.getSize();
      frame.setLocation(scsz.width/2-sz.width/2,scsz.height/2-sz.height/2);
      frame.setUndecorated(true);
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.setVisible(true);
      serverLauncher=new ServerLauncher(cmd);
      serverLauncher.setDaemon(true);
      serverLauncher.setDebug(debug);
      LaunchServerProgressBarFrame pb=new LaunchServerProgressBarFrame(frame,title);
      // The timer is created without a listener so the ProgressContext, which needs the timer, can
      // be built first and then registered on it.
      timer = new Timer(50, null);
      ProgressContext pc=new ProgressContext(this,pb,timer,true);
      timer.addActionListener(pc);
      pb.setVisible(true);
      timer.start();
   }
  
   // Waits up to 120 seconds for the server launcher to finish
   @Override public boolean runJob() {
      // The launcher is started here on the job path, not in the constructor; an exception in a
      // round is printed but still uses up one of the 120 one-second checks.
      serverLauncher.start();
      for(int i=0;i<120;i++) {
         try {
            if(serverLauncher.hasFinished()) return true;
            Thread.sleep(1000);
         } catch (Exception ee) {
            ee.printStackTrace();
         }
      }
      return false;
   }
   @Override public void finalizeJob() {
      String[] mess=null;
      int type;
      if(hasSucceeded()) {
    	 mess=new String[1];
    	 mess[0]=getResourceString(operation);
         type=JOptionPane.INFORMATION_MESSAGE;
      } else {
    	 mess=new String[3];
    	 mess[0]=getResourceString("failed");
    	 mess[1]=getResourceString("error1");
    	 mess[2]=getResourceString("error2");
         type=JOptionPane.ERROR_MESSAGE;
      }
      UIFactory.MessageBox(frame,getResourceString(title),mess,type);
      System.exit(0);
   }
   /**
    * Falls back to the key itself when the lookup returns null or throws, then replaces each "%s"
    * with product; for example "Starting %s" with product Zenvizo gives "Starting Zenvizo".
    */
   public static String getResourceString(String nm) {
      String ret=nm;
      try {
         ret=resLoader.getResourceString(nm);
         if(ret==null) {
            System.err.println("[ "+nm+" ] = not found");
            ret=nm;
         }
      } catch(Exception e) {
    	  System.err.println("[ "+nm+" ] = not found");
      }
      if(ret!=null) {
         if(ret.indexOf("%s")!=-1) {
            ret=ret.replace("%s",product);
         }
      }
      return ret;
   }
   public static ImageIcon getImageIcon(String nm) {
      return iconLoader.getImageIcon(nm);
   }
   /**
    * If the icon cannot be loaded, the exception is printed and the panel is built with a null
    * image.
    */
   public static BackgroundImagePanel CreateBackgroundImagePanel(String nm) {
      Image image=null;
      try {
    	  image=getImageIcon(nm).getImage();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      BackgroundImagePanel bgp=new BackgroundImagePanel(image);
      bgp.setAnchor(SwingConstants.BOTTOM);
      bgp.setTransparency(0.8f);
      bgp.setLayout(new BorderLayout());
      return bgp;
   }
}
