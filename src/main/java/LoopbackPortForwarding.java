import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

//A LoopbackPortForwarding is a basic TCP proxy svitch (from network to process) 
//takes a list of IP ports,
//for each IP port make it available of all network adapters localized
//at application layer (TCP connect), 
//when a network activity happens, open a connection and forward
//application-level request from one side to the other
//and forwards the answer, for ever.
public class LoopbackPortForwarding {
    
    
    //one sockchannel per port maximum (ie. a max)    
    final static int max_nb_ports = 1000;
    /**
     * ports, threads and fields are parallel arrays indexed by entry position. fields[i] and
     * threads[i] are always set and cleared together.
     */
    final static int [] ports = new int [max_nb_ports];
    private static ListenThread [] threads = new ListenThread [max_nb_ports];

    final static TextField [] fields = new TextField [max_nb_ports];
    final static TextField rule = new TextField();
    private static Panel pane = new Panel();

    private static TheGUI the_gui = new TheGUI();
    
    static final class TheGUI extends java.awt.Frame {
   
        
        private static Button set_button = new Button();
        private static MenuItem quit_item = new MenuItem("Stop and Quit");                


        class SymAction implements ActionListener {

            public void actionPerformed (ActionEvent event) {
                
                Object object = event.getSource();
                
               
                if (object == set_button) {
                    set_onclick(event);
                }

               
                if (object == quit_item) {
                    quit_onclick(event);
                }

            }
        }

        void set_onclick (ActionEvent event) {            
            initialize_rules();           
        } 
                
     void quit_onclick (ActionEvent event) {

            for (int i = 0; i < max_nb_ports; i++) {
            if (threads[i] != null) {
                threads[i].close_sockets_and_die();
            }
      }
               // Listeners are closed first. Open ConnectThreads end with the process.
               System.exit(0);
        }


        public TheGUI() {

            this.setSize(400, 300);
            try {
                this.setTitle(ListenThread.getLocalHost().toString());
            } catch (Exception e) {
            }

            this.setVisible(false);
            LoopbackPortForwarding.pane.setBackground(java.awt.Color.gray);
            // The grid has one row each for the label, the rule field and the button, plus one per
            // possible port.
            LoopbackPortForwarding.pane.setLayout(new GridLayout(max_nb_ports + 3, 1));


            java.awt.Label label = new java.awt.Label("Port forwarding list:");
            label.setBackground(java.awt.Color.gray);
            LoopbackPortForwarding.pane.add(label);
            // Rule syntax is comma-separated ports, where a:b is an inclusive range.
            LoopbackPortForwarding.rule.setText("3000,3002,3005:3008,3010");
            LoopbackPortForwarding.rule.setBackground(java.awt.Color.white);
            LoopbackPortForwarding.pane.add(LoopbackPortForwarding.rule);


            
            
            //add set button
            this.set_button.setLabel("Forward listed ports");
            SymAction lSymAction = new SymAction();
            this.set_button.addActionListener(lSymAction);
        LoopbackPortForwarding.pane.add(set_button);

            //validate everything before posting in the screen
            LoopbackPortForwarding.pane.validate();
            ScrollPane scroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
            scroll.add(LoopbackPortForwarding.pane);
            scroll.validate();
            scroll.setBackground(java.awt.Color.gray);
            this.add(scroll);

            
            //add quit option in menu
            MenuBar mbar = new MenuBar();
            Menu m = new Menu("Quit");                                                                
            quit_item.addActionListener(lSymAction);
            m.add(quit_item);
            mbar.add(m);
            this.setMenuBar(mbar);


              
            }

        }

    /**
     * All listeners are stopped and their fields removed before the rule is parsed again, so
     * repeated clicks do not stack listeners.
     */
    private static void initialize_rules() {
        //remove all
        for (int i = 0; i < max_nb_ports; i++) {
            if (fields[i] != null) {
                 
               pane.remove(fields[i]);
               threads[i].close_sockets_and_die();
               fields[i] = null;
               threads[i] = null;
               
            }
        }
        int cur_idx = 0;

        //reconstruct listening start from field
        Scanner s = new Scanner(rule.getText());
        s.useDelimiter(",");
        // Empty rule text yields no entries. An empty token, as in "3000,,3002", also ends parsing
        // at that point.
        String tmp = s.hasNext() ? s.next() : "";

        //parse, create, add entries listening x,y:z
        while (tmp.length() > 0) {
            Scanner r = new Scanner(tmp);
            r.useDelimiter(":");
            String start = r.next();
            // Text that is not a number, including surrounding spaces, throws
            // NumberFormatException out of this method. Entries started before it keep running.
            int pstart = Integer.parseInt(start);
            int pstop = pstart;
            if (r.hasNext()) {
                String stop = r.next();
                pstop = Integer.parseInt(stop);
            }
            // For example, "3005:3008" gives 3005, 3006, 3007 and 3008 as four entries. Entries
            // beyond max_nb_ports are dropped without notice.
            for (int i = 0; (i <= (pstop - pstart)) && ((i + cur_idx) < max_nb_ports); i++) {
                ports[i + cur_idx] = pstart + i;
                fields[i + cur_idx] = new TextField();
                pane.add(fields[i + cur_idx]);
                threads[i + cur_idx] = new ListenThread(ports[i + cur_idx], fields[i + cur_idx]);
                threads[i + cur_idx].start();
            }
            //a reversed range adds no entry
            cur_idx = cur_idx + Math.max((pstop - pstart) + 1, 0);
            if (s.hasNext()) {
                tmp = s.next();
            } else {
                tmp = "";
            }
        }
        pane.validate();

    }
        
        /**
         * The frame is built hidden in the static initializer and shown here. The default rule
         * then starts listening with no click needed.
         */
        public static void main(String[] args) {

       // get ready with GUI
       the_gui.setVisible(true);

        // initialize with parameters in GUI
            initialize_rules();
       
        }
    }
