/*
 * Runs a Swing wizard that takes the user through three steps: connecting to a database, entering
 * SQL assertions, and having the DomainController singleton build a safe-commit procedure from
 * them. A single State field drives refreshMainTabbedPane, which lets the user select the tab for
 * the current step and earlier ones but enables the widgets of the current tab only. Each long
 * step sets COMPUTING, refreshes the tabs, and runs its controller calls in an anonymous
 * ProgressBarSwingWorker subclass. That subclass has two hooks: one moves the state forward and
 * the other puts the step back. The connection fields and the last assertions file path are kept
 * between runs in a key:value text file. That file is read before the form is built and rewritten
 * after a connection's forward hook and after each assertions file loads. Window closing is
 * ignored while a step is computing.
 */
package tintin;

import domain.controller.DomainController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.UserVisibleException;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Main window: it owns every widget, the current wizard state and the remembered form defaults,
 * and it starts each background step.
 */
public class TintinMainFrame extends javax.swing.JFrame {
    
    /**
     * Enum class to describe the state of the program.
     */
    protected static enum State {
        /**
         * First step: only the connection tab is selectable and editable, and the constructor
         * starts here.
         */
        DEFINE_CONNECTION,
        /**
         * Second step: tabs 0 and 1 are selectable, and only the assertions tab has its widgets
         * enabled.
         */
        DEFINE_ASSERTIONS,
        /**
         * Final step: all three tabs are selectable, only the Finished tab's widgets are enabled,
         * and the texts report the created procedure.
         */
        FINISHED,
        /**
         * Set while a worker runs: every tab and widget is disabled, the selected tab is left as
         * it is, and window closing is ignored.
         */
        COMPUTING
    };
    /**
     * Current state of the program.
     */
    private State state;
    
    /**
     * The only DomainController available for the program.
     */
    private DomainController controller = DomainController.getInstance();
    
    /**
     * File containing default values for the fields.
     */
    File defaultFormValues = new File("defaultFormValues.txt");
    
    /**
     * Default values for the fields
     */
    private String defaultDataSource = null;
    /**
     * A null value means the key was not in the file. setFormDefaultValues then keeps the designer
     * text, and writeFormDefaultValues leaves the key out.
     */
    private String defaultDatabaseName = null;
    private String defaultDatabaseSchema = null;
    private String defaultAssertionsFile = null;
    
    /**
     * Maps the state to one tab index and applies two rules. Every tab up to that index can be
     * selected, so earlier steps can still be viewed, but only the widgets inside that exact tab
     * are enabled. For example, DEFINE_ASSERTIONS gives index 1: tabs 0 and 1 are selectable and
     * tab 2 is not, the connection fields are disabled, and the assertions editor is editable.
     * Like any Swing update, it belongs on the event dispatch thread.
     */
    public void refreshMainTabbedPane(){
        // -1 matches no tab, so under COMPUTING both loops below disable everything.
        int enabledTab = -1;
        // These texts are what the Finished tab shows in every state except FINISHED.
        String finishedMessage = "Not finished yet";
        String finishedText = "Still working...";
        String safeCommitProcedureName = this.controller.getSafeCommitProcedureName();
        switch(this.state){
            case DEFINE_CONNECTION:
                enabledTab = 0;
                break;
            case DEFINE_ASSERTIONS:
                enabledTab = 1;
                break;
            case FINISHED:
                finishedMessage = "Congratulations!";
                finishedText = "Tintin has successfully created the "
                                + safeCommitProcedureName
                                + "() procedure";
                enabledTab = 2;
                break;
            case COMPUTING:
                enabledTab = -1;
                break;
            default:
                // This only fires with assertions enabled (-ea). Without them, an unlisted state
                // leaves enabledTab at -1 and behaves like COMPUTING.
                assert(false):"Unknoun state";
                break;
        }
        
        this.finishedMessageLabel.setText(finishedMessage);
        this.finishedTextArea.setText(finishedText);
        
        for(int tab = 0; tab < mainTabbedPane.getTabCount(); ++tab){
            // The tab <= enabledTab test keeps the headers of earlier steps clickable.
            mainTabbedPane.setEnabledAt(tab, tab <= enabledTab);
        }
        for(int tab = 0; tab < mainTabbedPane.getTabCount(); ++tab){
            Component c = mainTabbedPane.getComponentAt(tab);
            // Only the current step's tab gets enabled widgets; the tabs before it show their
            // contents greyed out.
            boolean enabled = (tab == enabledTab);
            setInnerComponentsEnabledRecursively(c, enabled);
        }
        
        // Under COMPUTING the selection is not changed, so the user keeps seeing the step that is
        // running.
        if(enabledTab != -1){
            mainTabbedPane.setSelectedIndex(enabledTab);
        }
    }
    
    /**
     * Walks a tab's component tree. Scroll panes and editor panes always stay enabled so their
     * text can still be scrolled and read. An editor pane has its editability switched instead,
     * and its children are not visited. Every Swing JComponent is a Container, so the else branch
     * only reaches plain AWT components.
     */
    private void setInnerComponentsEnabledRecursively(Component c, boolean enabled){
        if(c instanceof Container){
                Container container = (Container) c;
                container.setEnabled(enabled || c instanceof JScrollPane || c instanceof JEditorPane);
                if(c instanceof JEditorPane)
                    ((JEditorPane) container).setEditable(enabled);
                else
                    for(Component component : container.getComponents())
                        setInnerComponentsEnabledRecursively(component, enabled);
        }
        else
            c.setEnabled(enabled);
    }
    
    /**
     * The image paths are relative to the working directory, so the program must start from the
     * folder that holds resources/img. This must run after initComponents, which creates
     * progressBarFrame and TitleLabel.
     */
    private void setIcons(){
        this.setIconImage(new ImageIcon("resources/img/logoTintin.png").getImage());
        this.progressBarFrame.setIconImage(new ImageIcon("resources/img/logoTintin.png").getImage());
        this.TitleLabel.setIcon(new ImageIcon("resources/img/logoUPC.png"));
        // The error icon goes through a static method of ProgressBarSwingWorker, not to one worker
        // instance.
        ProgressBarSwingWorker.setErrorIcon(new ImageIcon("resources/img/redCross.png"));
    }
    
    /**
     * Replaces the designer texts "(local)", "TPC-H" and "dbo" only for keys found in the file.
     * The assertions path has no field here; loadAssertionsButtonActionPerformed uses it for the
     * file chooser.
     */
    private void setFormDefaultValues(){
        if(this.defaultDataSource != null)
            this.dataSourceField.setText(this.defaultDataSource);
        if(this.defaultDatabaseName != null)
            this.dbNameField.setText(this.defaultDatabaseName);
        if(this.defaultDatabaseSchema != null)
            this.dbSchemaField.setText(this.defaultDatabaseSchema);
    }
    
    /**
     * Reads lines of the form key:value. The value is everything after the key prefix, colons
     * included, so "dataSource:srv:1433" gives "srv:1433". A repeated key keeps its last value. A
     * missing file leaves every default null. A blank or unknown line, including a blank trailing
     * line, throws AssertionError under -ea and is otherwise skipped.
     */
    private void readFormDefaultValues(){
        try {
            if(! this.defaultFormValues.exists())
                return;
            
            // readAllLines decodes as UTF-8, the same charset the writer uses. It reads the whole
            // file before the loop, so a read or decoding failure (MalformedInputException is an
            // IOException) leaves every default null.
            List<String> lines = Files.readAllLines(this.defaultFormValues.toPath());
        
            for(String line : lines)
                if(line.startsWith("pathToAssertions:"))
                    this.defaultAssertionsFile = line.substring("pathToAssertions:".length());
                else if(line.startsWith("dataSource:"))
                    this.defaultDataSource = line.substring("dataSource:".length());
                else if(line.startsWith("databaseName:"))
                    this.defaultDatabaseName = line.substring("databaseName:".length());
                else if(line.startsWith("databaseSchema:"))
                    this.defaultDatabaseSchema = line.substring("databaseSchema:".length());
                else
                    assert(false):"Unknown field <" + line + "> in " + defaultFormValues;
            
        } catch (IOException ex) {
            // The error is only logged, and the form keeps its designer texts.
            Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Rewrites the whole file in UTF-8. FileWriter truncates it first, so a key whose value is
     * null disappears from the file. Keys are written in the order assertions path, data source,
     * database name, schema, one per "\n"-ended line, which matches how readFormDefaultValues
     * splits lines.
     */
    private void writeFormDefaultValues(){
        if(! this.defaultFormValues.exists())
            try {
                // A creation failure is only logged; the exists check below then skips writing.
                this.defaultFormValues.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        // This guard covers the case where the file could not be created, so the writer below is
        // never opened on a missing file.
        if(! this.defaultFormValues.exists())
            return;
        // try-with-resources closes and flushes the writer even when a write fails part way.
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(this.defaultFormValues, StandardCharsets.UTF_8))){
            if(defaultAssertionsFile != null)
                writer.write("pathToAssertions:" + this.defaultAssertionsFile + "\n");
            if(defaultDataSource != null)
                writer.write("dataSource:" + this.defaultDataSource + "\n");
            if(defaultDatabaseName != null)
                writer.write("databaseName:" + this.defaultDatabaseName + "\n");
            if(defaultDatabaseSchema != null)
                writer.write("databaseSchema:" + this.defaultDatabaseSchema + "\n");
            
        } catch (IOException ex) {
            Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Creates new form TintinMainFrame
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     * @throws javax.swing.UnsupportedLookAndFeelException
     */
    public TintinMainFrame() throws ClassNotFoundException, 
                                    InstantiationException, 
                                    IllegalAccessException, 
                                    UnsupportedLookAndFeelException {
        // Sets the system look and feel after main's Nimbus attempt, so this is the look the
        // components created below get.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        // Only fills the default strings. The text fields they go into are created by
        // initComponents, so setFormDefaultValues must come after it.
        readFormDefaultValues();
        // Builds every widget; the icon, default and tab refresh steps below depend on these
        // fields existing.
        initComponents();
        setIcons();
        setFormDefaultValues();
        // Passing null centers the frame on the screen.
        this.setLocationRelativeTo(null);
        // The state must be set before refreshMainTabbedPane; switching on a null enum throws
        // NullPointerException.
        this.state = State.DEFINE_CONNECTION;
        refreshMainTabbedPane();
        // Hides the Finished tab's panel contents; its tab header stays and follows the state
        // rules.
        this.finishedPane.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // A separate always-on-top window with an indeterminate bar. It is not part of the tabs
        // and is handed to each ProgressBarSwingWorker.
        progressBarFrame = new javax.swing.JFrame();
        progressBar = new javax.swing.JProgressBar();
        TitleLabel = new javax.swing.JLabel();
        mainTabbedPane = new javax.swing.JTabbedPane();
        dbConnectionPane = new javax.swing.JPanel();
        dataSourceLabel = new javax.swing.JLabel();
        dataSourceField = new javax.swing.JTextField();
        dbNameLabel = new javax.swing.JLabel();
        dbNameField = new javax.swing.JTextField();
        nextButton = new javax.swing.JButton();
        dbSchemaField = new javax.swing.JTextField();
        dbSchemaLabel = new javax.swing.JLabel();
        sqlAssertionsPane = new javax.swing.JPanel();
        loadAssertionsButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        assertionsEditorPane = new javax.swing.JEditorPane();
        createSafeCommitButton = new javax.swing.JButton();
        finishedPane = new javax.swing.JPanel();
        finishedMessageLabel = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        finishedTextArea = new javax.swing.JTextArea();
        jLabel2 = new javax.swing.JLabel();

        progressBarFrame.setTitle("Processing...");
        progressBarFrame.setAlwaysOnTop(true);

        progressBar.setIndeterminate(true);
        progressBar.setString("Processing...");

        javax.swing.GroupLayout progressBarFrameLayout = new javax.swing.GroupLayout(progressBarFrame.getContentPane());
        progressBarFrame.getContentPane().setLayout(progressBarFrameLayout);
        progressBarFrameLayout.setHorizontalGroup(
            progressBarFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressBarFrameLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addContainerGap())
        );
        progressBarFrameLayout.setVerticalGroup(
            progressBarFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressBarFrameLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Closing is left to closeApplicationCode through the listener below, which is how the
        // window refuses to close during COMPUTING.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Tintin");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeApplicationCode(evt);
            }
        });

        TitleLabel.setFont(new java.awt.Font("Tahoma", 0, 36)); // NOI18N
        TitleLabel.setText("Tintin");

        dataSourceLabel.setText("Data source:");

        // Designer default; setFormDefaultValues overwrites it when the file has a dataSource
        // value.
        dataSourceField.setText("(local)");

        dbNameLabel.setText("Database name:");

        // Designer default, replaced when the file has databaseName.
        dbNameField.setText("TPC-H");

        nextButton.setText("Next");
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        // Designer default, replaced when the file has databaseSchema.
        dbSchemaField.setText("dbo");

        dbSchemaLabel.setText("Database schema:");

        javax.swing.GroupLayout dbConnectionPaneLayout = new javax.swing.GroupLayout(dbConnectionPane);
        dbConnectionPane.setLayout(dbConnectionPaneLayout);
        dbConnectionPaneLayout.setHorizontalGroup(
            dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dbConnectionPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(dbConnectionPaneLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(nextButton))
                    .addGroup(dbConnectionPaneLayout.createSequentialGroup()
                        .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(dataSourceLabel)
                            .addComponent(dbNameLabel)
                            .addComponent(dbSchemaLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(dbSchemaField)
                            .addComponent(dataSourceField, javax.swing.GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
                            .addComponent(dbNameField))))
                .addContainerGap())
        );
        dbConnectionPaneLayout.setVerticalGroup(
            dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dbConnectionPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(dataSourceLabel)
                    .addComponent(dataSourceField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(dbNameLabel)
                    .addComponent(dbNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dbConnectionPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(dbSchemaLabel)
                    .addComponent(dbSchemaField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 124, Short.MAX_VALUE)
                .addComponent(nextButton)
                .addContainerGap())
        );

        // Tab order 0, 1, 2 must match the indices refreshMainTabbedPane assigns to each state.
        mainTabbedPane.addTab("DB connection", dbConnectionPane);

        // Overridden by the refreshMainTabbedPane call at the end of the constructor.
        sqlAssertionsPane.setEnabled(false);

        loadAssertionsButton.setText("Load from file");
        loadAssertionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadAssertionsButtonActionPerformed(evt);
            }
        });

        jScrollPane1.setViewportView(assertionsEditorPane);

        createSafeCommitButton.setText("Create safeCommit()");
        createSafeCommitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createSafeCommitButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout sqlAssertionsPaneLayout = new javax.swing.GroupLayout(sqlAssertionsPane);
        sqlAssertionsPane.setLayout(sqlAssertionsPaneLayout);
        sqlAssertionsPaneLayout.setHorizontalGroup(
            sqlAssertionsPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sqlAssertionsPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sqlAssertionsPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, sqlAssertionsPaneLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(createSafeCommitButton))
                    .addComponent(loadAssertionsButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        sqlAssertionsPaneLayout.setVerticalGroup(
            sqlAssertionsPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, sqlAssertionsPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(loadAssertionsButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(createSafeCommitButton)
                .addContainerGap())
        );

        mainTabbedPane.addTab("SQL Assertions", sqlAssertionsPane);

        finishedMessageLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        finishedMessageLabel.setText("Message");

        // Read-only; its text is set only by refreshMainTabbedPane.
        finishedTextArea.setEditable(false);
        finishedTextArea.setColumns(20);
        finishedTextArea.setLineWrap(true);
        finishedTextArea.setRows(5);
        jScrollPane2.setViewportView(finishedTextArea);

        javax.swing.GroupLayout finishedPaneLayout = new javax.swing.GroupLayout(finishedPane);
        finishedPane.setLayout(finishedPaneLayout);
        finishedPaneLayout.setHorizontalGroup(
            finishedPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(finishedPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(finishedPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                    .addGroup(finishedPaneLayout.createSequentialGroup()
                        .addComponent(finishedMessageLabel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        finishedPaneLayout.setVerticalGroup(
            finishedPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(finishedPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(finishedMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addContainerGap())
        );

        mainTabbedPane.addTab("Finished", finishedPane);

        jLabel2.setText("A Tool for Incremental Integrity Checking");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(TitleLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel2))
                    .addComponent(mainTabbedPane, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(TitleLabel)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mainTabbedPane)
                .addContainerGap())
        );

        // Sizes the frame from the layout before the constructor centers it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the connection step off the event thread. The state becomes COMPUTING before execute,
     * so every tab is locked and window closing is ignored while the worker runs.
     */
    private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextButtonActionPerformed
        ProgressBarSwingWorker worker = new ProgressBarSwingWorker(this, this.progressBarFrame){

            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // Arguments go in the order name, schema, data source, which is not the order
                    // shown on screen.
                    controller.connectToDB(dbNameField.getText(), dbSchemaField.getText(), dataSourceField.getText());
                    // Reached only if connecting did not throw.
                    controller.createEventDB();
                    
                } catch (UserVisibleException ex) {
                    // Stored on the worker instead of thrown. Any other exception leaves
                    // doInBackground unchanged.
                    this.setUserVisibleException(ex);
                }
                return null;
            }

            @Override
            protected void refreshState() {
                // The fields are saved only in this forward hook, so the file keeps its old values
                // whenever this hook does not run.
                defaultDataSource   = TintinMainFrame.this.dataSourceField.getText();
                defaultDatabaseName = TintinMainFrame.this.dbNameField.getText();
                defaultDatabaseSchema = TintinMainFrame.this.dbSchemaField.getText();
                writeFormDefaultValues();
                
                // Moves to the assertions step; refreshMainTabbedPane then selects tab 1 and
                // enables its editor.
                state = State.DEFINE_ASSERTIONS;
                refreshMainTabbedPane();
            }

            @Override
            protected void refreshCurrentState() {
                // Back to the connection step with its fields enabled for another try.
                state = State.DEFINE_CONNECTION;
                refreshMainTabbedPane();
            }
        };
        
        // The lock is applied before execute, so it is already in place when the background work
        // starts.
        state = State.COMPUTING;
        refreshMainTabbedPane();
        worker.execute();
    }//GEN-LAST:event_nextButtonActionPerformed

    /**
     * Sends the editor's whole text to the controller to build the safe-commit procedure in the
     * background.
     */
    private void createSafeCommitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createSafeCommitButtonActionPerformed
        ProgressBarSwingWorker worker = new ProgressBarSwingWorker(this, this.progressBarFrame){

            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // Every checked failure from this call is caught below, so doInBackground
                    // itself only lets unchecked errors out.
                    controller.createSafeCommitProcedure(assertionsEditorPane.getText());
                    
                } catch (UserVisibleException ex) {
                    this.setUserVisibleException(ex);
                    
                } catch (SQLException ex) {
                    // SQL, I/O and other failures become short UserVisibleException messages, and
                    // the original is logged. The catches go from specific types to the Exception
                    // catch-all, an order Java requires.
                    this.setUserVisibleException(new UserVisibleException("Unknown SQL error occurred"));
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    
                } catch (IOException ex) {
                    this.setUserVisibleException(new UserVisibleException("Unknown I/O error occurred"));
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    
                } catch (InterruptedException ex) {
                    // An interruption is reported to the user as a cancellation.
                    this.setUserVisibleException(new UserVisibleException("Operation cancelled"));
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    
                } catch (Exception ex){
                    this.setUserVisibleException(new UserVisibleException("Unknown error occurred"));
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    
                }
                return null;
            }

            @Override
            protected void refreshState() {
                // FINISHED makes refreshMainTabbedPane fetch the procedure name and show the
                // success texts.
                state = State.FINISHED;
                refreshMainTabbedPane();
            }

            @Override
            protected void refreshCurrentState() {
                // Back to the assertions step, with the editor text kept for correction.
                state = State.DEFINE_ASSERTIONS;
                refreshMainTabbedPane();
            }
        };
        
        state = State.COMPUTING;
        refreshMainTabbedPane();
        worker.execute();
    }//GEN-LAST:event_createSafeCommitButtonActionPerformed

    /**
     * Lets the user pick a file, loads it into the assertions editor, and remembers its path for
     * the next run.
     */
    private void loadAssertionsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadAssertionsButtonActionPerformed
        JFileChooser fileChooser = new JFileChooser();
        if(this.defaultAssertionsFile != null){
            File file = new File(this.defaultAssertionsFile);
            // When given a file, JFileChooser uses the file's parent folder, so the dialog opens
            // next to the last loaded file.
            if(file.exists())
                fileChooser.setCurrentDirectory(file);
        }
        // Only an approved dialog gives a file; a cancelled one gives null below, and then nothing
        // happens.
        File file = fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
        
        if(file != null){
            // Checked first so an unreadable file gets a message instead of an exception.
            if(! file.canRead()){
                JOptionPane.showMessageDialog(null, "Cannot read file " + file.getAbsolutePath());
            } else {
                // Reads with the platform default charset, unlike the defaults file, which is
                // UTF-8. Bytes that are invalid in this charset raise MalformedInputException.
                try(BufferedReader reader = Files.newBufferedReader(file.toPath(), Charset.defaultCharset())){
                    StringBuilder content = new StringBuilder();
                    String line = null;
                    // readLine drops line endings and each line gets "\n" back. CRLF therefore
                    // becomes LF, and the text always ends with a newline: "a\r\nb" loads as
                    // "a\nb\n".
                    while ((line = reader.readLine()) != null){
                        content.append(line)
                               .append("\n");
                    }
                    // Replaces whatever the editor held before.
                    this.assertionsEditorPane.setText(content.toString());
                    
                    // Store this file as default for the next execution.
                    this.defaultAssertionsFile = file.getAbsolutePath();
                    // The path is saved only after a successful read. The other current defaults
                    // are written again along with it.
                    writeFormDefaultValues();
                    
                } catch (MalformedInputException ex) {
                    // A decoding error gets a fixed "Cannot read" message naming the file.
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, "Cannot read file " + file.getAbsolutePath());
                    
                } catch (IOException ex) {
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    // Other I/O errors show the exception's own message.
                    JOptionPane.showMessageDialog(null, ex.getMessage());
                }
            }
        }
    }//GEN-LAST:event_loadAssertionsButtonActionPerformed

    /**
     * Ignores close requests while COMPUTING. Otherwise it closes the database connection and
     * exits with status 0.
     */
    private void closeApplicationCode(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeApplicationCode
        if(this.state != State.COMPUTING){
            try {
                // A failure here is logged and does not stop the exit.
                controller.closeConnectionToDB();
            } catch (SQLException ex) {
                Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.exit(0);
        }
    }//GEN-LAST:event_closeApplicationCode

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel TitleLabel;
    private javax.swing.JEditorPane assertionsEditorPane;
    private javax.swing.JButton createSafeCommitButton;
    private javax.swing.JTextField dataSourceField;
    private javax.swing.JLabel dataSourceLabel;
    private javax.swing.JPanel dbConnectionPane;
    private javax.swing.JTextField dbNameField;
    private javax.swing.JLabel dbNameLabel;
    private javax.swing.JTextField dbSchemaField;
    private javax.swing.JLabel dbSchemaLabel;
    private javax.swing.JLabel finishedMessageLabel;
    private javax.swing.JPanel finishedPane;
    private javax.swing.JTextArea finishedTextArea;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JButton loadAssertionsButton;
    /**
     * Tabs: 0 connection, 1 SQL assertions, 2 finished, as indexed by refreshMainTabbedPane.
     */
    private javax.swing.JTabbedPane mainTabbedPane;
    private javax.swing.JButton nextButton;
    private javax.swing.JProgressBar progressBar;
    /**
     * Shared by both workers as the window shown alongside the main frame.
     */
    private javax.swing.JFrame progressBarFrame;
    private javax.swing.JPanel sqlAssertionsPane;
    // End of variables declaration//GEN-END:variables

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel if it is installed */
        try {
            // Picks Nimbus when it is installed. Any failure is only logged and the current look
            // stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TintinMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TintinMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TintinMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TintinMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Builds and shows the frame on the event dispatch thread, as Swing requires.
            public void run() {
                try {
                    // If the constructor throws, the exception is logged and the frame is never
                    // shown.
                    new TintinMainFrame().setVisible(true);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InstantiationException ex) {
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                } catch (UnsupportedLookAndFeelException ex) {
                    Logger.getLogger(TintinMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
}
