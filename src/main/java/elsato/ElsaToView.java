/*
 * Main window that lists discovered devices in a table and lets the user run a search and open a
 * properties dialog for the selected device. The table is bound to the observable devices list, so
 * rows appear as the search task adds devices, and a row selection comes back through
 * setSelectedElement, which enables the properties action. searchForDevices returns a background
 * task that sends a NECID search and then a HICP search, parses each reply on the receiver thread
 * and publishes devices to the event dispatch thread. The searchEnabled and propertiesEnabled
 * properties gate the two actions, and a task monitor drives the status bar.
 */
package elsato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * The application's main frame.
 */
public class ElsaToView extends FrameView
{
    /**
     * Components are built first, because the timer and monitor set up below use
     * statusMessageLabel and progressBar.
     */
    public ElsaToView(SingleFrameApplication app)
    {
        super(app);

        initComponents();

        // status bar initialization - message timeout
        ResourceMap resourceMap = getResourceMap();
        // Delay in milliseconds after which the timer puts back the label's default text from the
        // resources.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ResourceMap resourceMap = getResourceMap();
                statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text"));
            }
        });

        // One-shot; each new status message restarts it, so the default text returns one full
        // timeout after the latest message.
        messageTimer.setRepeats(false);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Task property changes reach this listener through the monitor, which turns them into
        // status bar updates.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName))
                {
                    progressBar.setVisible(true);
                    // Stays indeterminate until the task reports a progress value.
                    progressBar.setIndeterminate(true);
                }
                else if ("done".equals(propertyName))
                {
                    progressBar.setVisible(false);
                    // Hidden and reset so the next task starts from zero.
                    progressBar.setValue(0);
                }
                else if ("message".equals(propertyName))
                {
                    String text = (String) (evt.getNewValue());
                    // A null message clears the label instead of showing "null".
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                }
                else if ("progress".equals(propertyName))
                {
                    // Task progress runs from 0 to 100 and switches the bar to determinate mode.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });
    }

    @Action
    public void showAboutBox()
    {
        // Built once on first use and reused afterwards, placed relative to the main frame.
        if (aboutBox == null)
        {
            JFrame mainFrame = ElsaToApp.getApplication().getMainFrame();
            aboutBox = new ElsaToAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        ElsaToApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bindingGroup = new BindingGroup();

        mainPanel = new JPanel();
        toolBar = new JToolBar();
        searchButton = new JButton();
        separator = new JToolBar.Separator();
        propertiesButton = new JButton();
        scrollPane = new JScrollPane();
        table = new JTable();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        scanMenuItem = new JMenuItem();
        propertiesMenuItem = new JMenuItem();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setName("toolBar"); // NOI18N

        // Maps action names to this view's @Action methods; each button or menu item is enabled
        // according to its action's enabledProperty.
        ActionMap actionMap = Application.getInstance(ElsaToApp.class).getContext().getActionMap(ElsaToView.class, this);
        searchButton.setAction(actionMap.get("searchForDevices")); // NOI18N
        searchButton.setMnemonic('S');
        ResourceMap resourceMap = Application.getInstance(ElsaToApp.class).getContext().getResourceMap(ElsaToView.class);
        searchButton.setText(resourceMap.getString("searchButton.text")); // NOI18N
        searchButton.setFocusable(false);
        searchButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        searchButton.setName("searchButton"); // NOI18N
        toolBar.add(searchButton);

        separator.setName("separator"); // NOI18N
        toolBar.add(separator);

        propertiesButton.setAction(actionMap.get("showPropertiesBox")); // NOI18N
        propertiesButton.setText(resourceMap.getString("propertiesButton.text")); // NOI18N
        propertiesButton.setFocusable(false);
        propertiesButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        propertiesButton.setName("propertiesButton"); // NOI18N
        toolBar.add(propertiesButton);

        scrollPane.setBackground(resourceMap.getColor("scrollPane.background")); // NOI18N
        scrollPane.setName("scrollPane"); // NOI18N

        table.setName("table"); // NOI18N
        table.getTableHeader().setReorderingAllowed(false);

        ELProperty eLProperty = ELProperty.create("${devices}");
        // Table rows come from this view's devices property, read through getDevices, so additions
        // to that observable list add rows.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, eLProperty, table);
        // Each column reads one bean property of the row's device, for example macAddress through
        // getMacAddress; every column is read-only.
        JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${macAddress}"));
        columnBinding.setColumnName("Mac Address");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${ipAddress}"));
        columnBinding.setColumnName("Ip Address");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${hostName}"));
        columnBinding.setColumnName("Host Name");
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        bindingGroup.addBinding(jTableBinding);

        jTableBinding.bind();
        // Links the table's selected element to this view's selectedElement, so selecting a row
        // calls setSelectedElement with that row's device.
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedElement}"), table, BeanProperty.create("selectedElement"));
        bindingGroup.addBinding(binding);

        scrollPane.setViewportView(table);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        scanMenuItem.setAction(actionMap.get("searchForDevices")); // NOI18N
        scanMenuItem.setName("scanMenuItem"); // NOI18N
        fileMenu.add(scanMenuItem);

        propertiesMenuItem.setAction(actionMap.get("showPropertiesBox")); // NOI18N
        propertiesMenuItem.setName("propertiesMenuItem"); // NOI18N
        fileMenu.add(propertiesMenuItem);

        // "quit" is the exit action supplied by the application framework.
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setToolTipText(resourceMap.getString("statusMessageLabel.toolTipText")); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 157, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(progressBar, 0, 0, Short.MAX_VALUE)
                    .addComponent(statusMessageLabel, GroupLayout.DEFAULT_SIZE, 14, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Hands the built panels to FrameView, which places them in the main frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);

        bindingGroup.bind();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Enabled only while propertiesEnabled is true; each call opens a new dialog for the device
     * that was selected last.
     */
    @Action(enabledProperty = "propertiesEnabled")
    public void showPropertiesBox()
    {
        JFrame mainFrame = ElsaToApp.getApplication().getMainFrame();
        ElsaToPropertiesBox propertiesBox = new ElsaToPropertiesBox(mainFrame, selectedDevice);
        propertiesBox.setLocationRelativeTo(mainFrame);
        ElsaToApp.getApplication().show(propertiesBox);
    }

    /**
     * The framework runs the returned Task in the background; the action stays disabled while
     * searchEnabled is false.
     */
    @Action(enabledProperty = "searchEnabled")
    public Task searchForDevices()
    {
        // The synchronized wrapper locks every access while reads and writes still go to the same
        // observable list, so the table sees the task's additions.
        Task searchForDevicesTask = new SearchForDevicesTask(this.getApplication(), Collections.synchronizedList(this.devices));
        searchForDevicesTask.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName))
                {
                    setSearchEnabled(false);
                    setPropertiesEnabled(false);
                }
                else if ("done".equals(propertyName))
                {
                    // Only search is re-enabled; properties stay off until a row is selected
                    // again, because the old list was cleared at the start of the search.
                    setSearchEnabled(true);
                }
            }
        });
        return searchForDevicesTask;
    }

    /**
     * A null selection is ignored, so the last device and the enabled properties action both stay
     * in place; objects that are not devices are also ignored.
     */
    public void setSelectedElement(Object obj)
    {
        if (obj == null)
        {
            return;
        }
        if (obj instanceof AbstractDevice)
        {
            selectedDevice = (AbstractDevice) obj;
            setPropertiesEnabled(true);
        }
    }

    /**
     * Returns null, so only the table-to-view direction of the selection binding carries a device.
     */
    public Object getSelectedElement()
    {
        return null;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * The event enables or disables every button and menu item bound to searchForDevices through
     * its enabledProperty.
     */
    public void setSearchEnabled(boolean b)
    {
        boolean old = isSearchEnabled();
        this.searchEnabled = b;
        firePropertyChange("searchEnabled", old, isSearchEnabled());
    }

    public boolean isPropertiesEnabled()
    {
        return propertiesEnabled;
    }

    /**
     * Same pattern as setSearchEnabled, for the showPropertiesBox action.
     */
    public void setPropertiesEnabled(boolean b)
    {
        boolean old = isPropertiesEnabled();
        this.propertiesEnabled = b;
        firePropertyChange("propertiesEnabled", old, isPropertiesEnabled());
    }

    /**
     * The live observable list that backs the table's binding.
     */
    public List<AbstractDevice> getDevices()
    {
        return devices;
    }

    /**
     * Its final result is the device list; each parsed reply is published as one interim device.
     */
    private class SearchForDevicesTask extends Task<List<AbstractDevice>, AbstractDevice> implements PacketRecievedListener
    {

        public SearchForDevicesTask(Application app, List<AbstractDevice> devices)
        {
            super(app);
            this.devices = devices;
        }


        @Override
        public void packetRecieved(PacketRecievedEvent event) 
        {
            try
            {
                // Replies that arrive after cancellation are dropped.
                if(!isCancelled())
                {
                    if (client instanceof NECIDClient)
                    {
                        // publish queues the device, and process later adds it on the event
                        // dispatch thread.
                        this.publish(NECIDScanResponse.getDevice(event.getPacket()));
                    }
                    else if (client instanceof HICPClient)
                    {
                        this.publish(HICPScanResponse.getDevice(event.getPacket()));
                    }
                }
            }
            catch (IllegalArgumentException ex)
            {
                 // A packet the parser rejects is skipped; the search goes on.
                 System.err.println(ex);
            }
            catch (IOException ex)
            {
                // Shown on the event dispatch thread, so the receiver thread goes on.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getFrame(), ex.getMessage()));
            }
        }

        @Override
        protected List<AbstractDevice> doInBackground() throws InterruptedException
        {
            // A task cancelled before it starts returns null and opens no socket.
            if(isCancelled())
            {
                return null;
            }
            
            ResourceMap resourceMap = ElsaToView.this.getResourceMap();
            this.setMessage(resourceMap.getString("StatusBar.searchStartMessage"));
            if(devices.size() > 0)
            {
                // Old results are cleared so the table lists only devices that answer this search. The
                // clear runs on the event dispatch thread, before process adds any reply there.
                SwingUtilities.invokeLater(() -> devices.clear());
            }
            try
            {
                // NECID is searched first and HICP second, each with its own socket and receiver
                // thread.
                client = new NECIDClient();
                client.addPacketRecievedListener(this);
                client.start(Client.TIMEOUT);
                client.sendSearch(InetAddress.getByName(Client.ADDRESS));
                
                // Closing the NECID socket ends its receiver thread before the HICP socket opens.
                client.stop();
                
                client = new HICPClient();
                client.addPacketRecievedListener(this);
                client.start(Client.TIMEOUT);
                client.sendSearch(InetAddress.getByName(Client.ADDRESS));
            }
            catch (InterruptedException ex)
            {
                // Rethrown so the task ends as interrupted; the finally block still closes the
                // socket.
                throw ex;
            }
            catch (IOException ex)
            {
                // Only printed. The remaining steps are skipped, so a failure during the NECID
                // phase means no HICP search is sent, and the task still ends normally with
                // whatever it found.
                System.err.println(ex);
            }
            finally
            {
                // Stops whichever client is current: the HICP one normally, or the NECID one if
                // its phase threw.
                if (client != null)
                {
                    client.stop();
                }
            }
            return devices;
        }

        @Override
        protected void process(List<AbstractDevice> devices)
        {
            // A batch of published devices, possibly several replies coalesced, handled on the
            // event dispatch thread; each is appended as it is.
            for(AbstractDevice device : devices)
            {
                this.devices.add(device);
            }
        }

        @Override
        protected void succeeded(List<AbstractDevice> devices)
        {
            ResourceMap resourceMap = ElsaToView.this.getResourceMap();
            // The device count is formatted into the resource message, for example 3 found devices
            // gives the success text with 3 inserted.
            this.setMessage(resourceMap.getString("StatusBar.searchSuccessMessage", devices.size()));
        }
        
        private Client client;
        private List<AbstractDevice> devices;
        
    }

    /**
     * Stays false until a device is selected; search starts enabled.
     */
    private  boolean propertiesEnabled = false;
    private  boolean searchEnabled = true;
    private  JDialog aboutBox = null;
    private  AbstractDevice selectedDevice = null;
    /**
     * The observable wrapper fires list events, and the table binding adds or removes rows in
     * response.
     */
    private final List<AbstractDevice> devices = ObservableCollections.observableList(new LinkedList<AbstractDevice>());
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JProgressBar progressBar;
    private JButton propertiesButton;
    private JMenuItem propertiesMenuItem;
    private JMenuItem scanMenuItem;
    private JScrollPane scrollPane;
    private JButton searchButton;
    private JToolBar.Separator separator;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JTable table;
    private JToolBar toolBar;
    private BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables

    private final Timer messageTimer;
}
