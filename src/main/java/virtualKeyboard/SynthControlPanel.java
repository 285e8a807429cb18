/*
 * Builds the control surface for a virtual keyboard: a holder for the current KeyboardPanel,
 * channel, velocity and pitch-bend knobs, reset and all-notes-off buttons, a voice meter, an
 * instrument combo and two status labels. The constructor lays these out, installs the first
 * instrument under instrumentLock, and then sets widget values while busyCount is non-zero, so
 * handlers that test busyCount == 0 ignore them; the sending thread is started last. Outgoing MIDI
 * passes through sendMessage into messageQueue only while midiSink reports a connection, and
 * incoming note parameters update the shared KeyState. Replacing or touching the instrument panel
 * happens under instrumentLock, and shutdown raises stopRequested and then waits for running to
 * clear.
 */
package virtualKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import app.button.PushButton;
import app.knob.KnobPanel;
import app.meter.LevelMeter;
import app.midi.StatusListener;
import app.midi.net.NetSoundSender;
import app.midi.net.ParameterListener;

/**
 * Root of keyboard interaction, holds the other panels together and communicates with network.
 */
public final class SynthControlPanel extends JPanel implements ParameterListener, StatusListener {

    LevelMeter voiceMeter;
    private PushButton allNotesOffButton;
    private PushButton resetButton;
    JComboBox<String> instrumentCombo;
    /**
     * Channel, pitch-bend and velocity knobs
     */
    KnobPanel channelSlider, pitchBendSlider, velocitySlider;
    private JLabel infoLabel;
    private JLabel statusLabel;
    private JPanel keyboardHolder;
    /**
     * Status text colours chosen by report: green while the connection is ready, red otherwise.
     */
    private static final Color greenColor = new Color(60, 130, 60), redColor = new Color(180, 60, 60);
    /**
     * How many components are being initiated/selected and shouldn't be accessed yet
     */
    int busyCount = 0;
    /**
     * Window resized and re-packed by selectInstrument when an instrument is switched with
     * resizeWindow true.
     */
    private final Window owner;
    /**
     * Must be requested=true to stop the poll thread, set true "running" when started and set false when stopped
     */
    volatile boolean stopRequested = false, running = false;
    /**
     * Stays null until setMidiSink is called; sendMessage and both button handlers check for null
     * and for isConnected before acting.
     */
    NetSoundSender midiSink = null;
    /**
     * Note velocity, set from the constructor and by the velocity knob
     */
    int velocity = 127,
    /**
     * Instrument MIDI channel (0-based)
     */
    channel = 0;
    /**
     * Messages waiting to be sent, consumed by the sending thread
     */
    final BlockingQueue<ShortMessage> messageQueue=new LinkedBlockingQueue<>();
    /**
     * Set by the reset and all-notes-off buttons while connected
     */
    boolean resetPressed = false, allNotesOffPressed = false;
    /**
     * Keyboard note state, updated from received parameters
     */
    private final KeyState keyState;
    /**
     * Contains current keyboard panel, synchronize on instrumentLock and do not replace without it
     */
    KeyboardPanel instrument = null;
    /**
     * Instrument locking object. When instrument or the panel is being replaced, the lock is required.
     */
    final Object instrumentLock=new Object();
    /**
     * Instrument selected in instrumentCombo
     */
    int instrumentIndex = 0;

    /**
     * Initializes the panel - builds components and starts the sending thread.
     * @param rootWindow Root window of the application
     * @param keyState     Keyboard pressed notes state
     */
    public SynthControlPanel(Window rootWindow, KeyState keyState, int initialInstrument, int initChannel, int initVelocity) throws IOException {
        owner=rootWindow;
        this.keyState=keyState;
        channel=initChannel;
        velocity=initVelocity;
        // Raised before any widget exists, so value changes made during construction are ignored
        // by the handlers below that test busyCount == 0.
        busyCount++;            /* busyCount is non-zero until done */
        GridBagConstraints gridBagConstraints;
        keyboardHolder = new JPanel();
        JPanel buttonsPanel = new JPanel();
        channelSlider = new KnobPanel();
        velocitySlider = new KnobPanel();
        pitchBendSlider = new KnobPanel();
        allNotesOffButton = new PushButton();
        resetButton = new PushButton();
        voiceMeter = new LevelMeter();
        JLabel creditLabel = new JLabel();
        instrumentCombo = new JComboBox<>();
        JPanel statusPanel = new JPanel();
        statusLabel = new JLabel();
        infoLabel = new JLabel();

        {    /* properties */
            setBackground(new Color(0, 0, 0));
            setLayout(new GridBagLayout());

            keyboardHolder.setOpaque(false);
            keyboardHolder.setLayout(new BorderLayout());
            // The keyboard holder sits in row 2 with both weights 1.0, so it takes all spare
            // space; the buttons row is row 1 and the status row is row 0.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            add(keyboardHolder, gridBagConstraints);

            buttonsPanel.setOpaque(false);
            buttonsPanel.setLayout(new GridBagLayout());

            // The knob shows channels 1 to 16, and channelSliderStateChanged subtracts 1 to store
            // the 0-based MIDI channel.
            channelSlider.setDefaultValue(1);
            channelSlider.setTextColor(new Color(75, 150, 75));
            channelSlider.setMaximum(16);
            channelSlider.setMinimum(1);
            channelSlider.setTitle("Channel");
            channelSlider.addChangeListener(new ReverbChangeListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 4;
            gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(0, 5, 3, 5);
            buttonsPanel.add(channelSlider, gridBagConstraints);

            // Velocity is limited to 1-127, the usable range of a MIDI note-on velocity byte.
            velocitySlider.setDefaultValue(127);
            velocitySlider.setTextColor(new Color(75, 150, 75));
            velocitySlider.setMaximum(127);
            velocitySlider.setMinimum(1);
            velocitySlider.setValue(127);
            velocitySlider.setTitle("Velocity");
            velocitySlider.addChangeListener(new ChorusChangeListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 4;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(0, 5, 3, 5);
            buttonsPanel.add(velocitySlider, gridBagConstraints);

            pitchBendSlider.setButtonVisible(false);
            pitchBendSlider.setShowSign(true);
            pitchBendSlider.setTextColor(new Color(75, 150, 75));
            // The range -8192..8191 is the 14-bit pitch-bend range centred on zero; with
            // reset-on-release the knob returns to 0, which maps to the centre value 8192.
            pitchBendSlider.setMaximum(8191);
            pitchBendSlider.setMinimum(-8192);
            pitchBendSlider.setResetOnRelease(true);
            pitchBendSlider.setTitle("Pitch-bend");
            pitchBendSlider.addChangeListener(new VolumeChangeListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 4;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(0, 50, 3, 5);
            buttonsPanel.add(pitchBendSlider, gridBagConstraints);

            resetButton.setBaseColor(new Color(117, 110, 103));
            resetButton.setToggleMode(true);
            resetButton.setTitle("Reset instrument");
            resetButton.setMaximumSize(new Dimension(90, 16));
            resetButton.setMinimumSize(new Dimension(90, 16));
            resetButton.setPreferredSize(new java.awt.Dimension(90, 16));
            resetButton.addActionListener(new PresetActionListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 4;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(2, 3, 0, 3);
            buttonsPanel.add(resetButton, gridBagConstraints);

            allNotesOffButton.setBaseColor(new Color(117, 110, 103));
            allNotesOffButton.setToggleMode(true);
            allNotesOffButton.setTitle("All notes off");
            allNotesOffButton.setMaximumSize(new Dimension(90, 16));
            allNotesOffButton.setMinimumSize(new Dimension(90, 16));
            allNotesOffButton.setPreferredSize(new java.awt.Dimension(90, 16));
            allNotesOffButton.addActionListener(new OctaveActionListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 4;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints.insets = new Insets(2, 3, 0, 3);
            buttonsPanel.add(allNotesOffButton, gridBagConstraints);

            voiceMeter.setTextEnabled(true);
            voiceMeter.setToolTipText("Voice usage");
            voiceMeter.setPeakColor(new Color(255, 50, 50));
            voiceMeter.setFillAlpha(0.7F);
            voiceMeter.setBarColor(new Color(0, 200, 200));
            voiceMeter.setPreferredSize(new Dimension(90, 13));
            voiceMeter.setTextColor(new Color(255, 255, 200));
            {
                // GroupLayout gives the meter a 90x13 content size that may stretch up to
                // Short.MAX_VALUE in either direction.
                javax.swing.GroupLayout voiceMeterLayout = new GroupLayout(voiceMeter);
                voiceMeter.setLayout(voiceMeterLayout);
                voiceMeterLayout.setHorizontalGroup(
                        voiceMeterLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 90,
                                Short.MAX_VALUE));
                voiceMeterLayout.setVerticalGroup(
                        voiceMeterLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 13,
                                Short.MAX_VALUE));
            }
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 4;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints.insets = new Insets(3, 3, 0, 3);
            buttonsPanel.add(voiceMeter, gridBagConstraints);

            creditLabel.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
            creditLabel.setForeground(new Color(50, 50, 60));
            creditLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            creditLabel.setText("Program by Alex Sample");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 4;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
            gridBagConstraints.insets = new Insets(0, 0, 1, 3);
            buttonsPanel.add(creditLabel, gridBagConstraints);

            instrumentCombo.setBackground(new Color(20, 20, 20));
            instrumentCombo.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
            instrumentCombo.setForeground(new Color(160, 160, 160));
            instrumentCombo.setMaximumRowCount(16);
            // The entry order must match the switch in selectInstrument: index 0 builds
            // SustainPedalKey, index 1 builds HarpPanel.
            instrumentCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                    "Piano keyboard", "Celtic harp"}));
            instrumentCombo.setBorder(null);
            instrumentCombo.setMaximumSize(new Dimension(110, 16));
            instrumentCombo.setMinimumSize(new Dimension(110, 16));
            instrumentCombo.setPreferredSize(new java.awt.Dimension(110, 16));
            instrumentCombo.addActionListener(new ResetActionListener(this));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(2, 0, 0, 0);
            buttonsPanel.add(instrumentCombo, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            add(buttonsPanel, gridBagConstraints);

            statusPanel.setOpaque(false);
            statusPanel.setLayout(new GridBagLayout());

            statusLabel.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
            statusLabel.setForeground(new Color(60, 130, 60));
            // Placeholder text; the constructor replaces it with a single space after the
            // instrument is installed.
            statusLabel.setText("jLabel1");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(0, 5, 0, 0);
            statusPanel.add(statusLabel, gridBagConstraints);

            infoLabel.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
            infoLabel.setForeground(new Color(100, 200, 100));
            infoLabel.setText("jLabel1");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(0, 0, 0, 5);
            statusPanel.add(infoLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            add(statusPanel, gridBagConstraints);
        }
        // selectInstrument takes instrumentLock again itself; Java monitors are reentrant, so
        // nesting it here is allowed. resizeWindow is false because the owner window is not
        // resized during construction.
        synchronized(instrumentLock){
            selectInstrument(initialInstrument, false);            /* select default instrument */
        }
        // A single space rather than an empty string keeps the labels at their text height.
        statusLabel.setText(" ");
        infoLabel.setText(" ");
        // Runs while busyCount is still non-zero, so instrumentComboActionPerformed ignores this
        // selection and the panel built above is not replaced.
        instrumentCombo.setSelectedIndex(initialInstrument);
        // The knob is 1-based, so initChannel 0 shows as 1.
        channelSlider.setValue(initChannel+1);
        velocitySlider.setValue(initVelocity);

        // From here on the knob, button and combo handlers react to user input; the thread is
        // started only after every field is set.
        busyCount--;                            /* end of parameter initiation */
        (new SynthPollThread(this, getClass().getName()+"-NetSound_sending")).start();        /* start network sending thread */
    }

    /**
     * Sets new MIDI sink to be passed MIDI data
     * @param midiSink New sink which can receive MIDI data; or null=no more used
     */
    public final void setMidiSink(NetSoundSender midiSink) {
        // Passing null detaches the sink, after which sendMessage drops every message.
        this.midiSink = midiSink;
    }

    /**
     * Shows the connection state
     * @param message   Message text
     * @param connectionReady Indicates if we may send data to the server
     */
    @Override
    public final void report(String message, boolean connectionReady) {
        statusLabel.setForeground(connectionReady ? greenColor : redColor);
        // Application info is cleared when the connection is lost, so stale text is not shown.
        if (!connectionReady) infoLabel.setText(" ");
        statusLabel.setText(message);
    }

    /**
     * Shows the given information text
     */
    @Override
    public final void onApplicationName(String str) {
        infoLabel.setText(str);
    }

    /**
     * Receives a parameter; parameters below 128 are note states
     */
    @Override
    public final void onParameter(int parameter, int value) {
        // Parameters 0-127 are MIDI note numbers and any non-zero value means sounding; for
        // example (60, 100) marks note 60 on and (60, 0) marks it off. Higher parameters are
        // ignored.
        if (parameter < 128) keyState.setState(parameter, value != 0);    /* note received, set its state */
    }

    public final int getChannel() {
        return channel;
    }

    public final int getVelocity() {
        return velocity;
    }

    public final int getInstrumentIndex() {
        return instrumentIndex;
    }

    /**
     * Queues a message for sending when connected
     * @param message Message to send
     */
    public final void sendMessage(javax.sound.midi.ShortMessage message) {
        // While disconnected, messages are dropped rather than queued, so nothing piles up to be
        // sent on reconnect.
        if (midiSink == null || !midiSink.isConnected()) return;     /* not connected */
        try{
            // LinkedBlockingQueue is unbounded here, so put does not wait for space; if
            // interrupted, the message is simply not queued.
            messageQueue.put(message);
        }catch(InterruptedException ex){
        }
    }

    /**
     * Stops redrawing and the sending thread
     */
    public final void shutdown() {
        synchronized(instrumentLock){
            // The constructor always installs an instrument, so instrument is non-null once
            // construction has finished.
            instrument.stopRedraw();                    /* stop redrawing */
        }
        stopRequested = true;                            /* stop MIDI sending thread */
        // Polls every 50 ms and ignores interrupts; it returns as soon as running is false.
        while (running) {            /* wait until really stopped */
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Activates and displays specified instrument keyboard
     * @param instrumentIndex        New instrument index
     * @param resizeWindow   true=resize the owner window to fit the new keyboard
     */
       private void selectInstrument(int instrumentIndex, boolean resizeWindow)
               throws IOException {
        synchronized(instrumentLock){
            // The old panel's sustain state is handed to the new one, so switching instruments
            // keeps the pedal held or released.
            boolean sus=false;        // sustain state carried over to the new panel
            if(instrument!=null){                /* close previous panel */
                sus=instrument.isSustainOn();
                instrument.stopRedraw();                    /* stop redrawing */
                // The old panel is removed before the new one is added, because the holder uses
                // BorderLayout.CENTER, which shows only one component.
                keyboardHolder.removeAll();                /* remove old panel from window */
            }
            switch (instrumentIndex){            /* select panel according to instrument index */
                case 0:
                    instrument=new SustainPedalKey(this, keyState, sus);
                    break;
                case 1:
                    instrument=new HarpPanel(this, keyState, sus);
                    break;
                default:
                    // Any index other than 0 or 1 throws IllegalArgumentException, and
                    // instrumentIndex is then not updated.
                    throw new IllegalArgumentException();
            }
            keyboardHolder.add(instrument,BorderLayout.CENTER);
            // Repaints are started before dragging is enabled, so the new panel is drawing by the
            // time it accepts drags.
            instrument.startRedraw();                    /* turn on (new) panel repaints */
            instrument.enableDragging(true);
            if(resizeWindow){
                // updateUI refreshes the holder; the owner then gets the size Core.sizeFor returns
                // for this instrument as both its minimum and preferred size, and pack applies it.
                keyboardHolder.updateUI();
                Dimension d=Core.sizeFor(instrumentIndex);
                owner.setMinimumSize(d);
                owner.setPreferredSize(d);
                owner.pack();
            }
            // Recorded last, so instrumentComboActionPerformed compares new selections against the
            // instrument that is actually installed.
            this.instrumentIndex=instrumentIndex;
        }
    }

    void channelSliderStateChanged(ChangeEvent evt) {
        // Example: knob value 10 stores channel 9, which is used as the low 4 bits of MIDI status
        // bytes.
        if (busyCount == 0) channel = channelSlider.getValue() - 1;
    }

    void velocitySliderStateChanged(ChangeEvent evt) {
        if (busyCount == 0) velocity = velocitySlider.getValue();
    }

    void pitchBendSliderStateChanged(ChangeEvent evt) {
        try {
            ShortMessage message = new ShortMessage();
            // Example: knob -8192 gives 0, knob 0 gives 8192, knob 8191 gives 16383. On channel 2
            // the centre value 8192 is sent as status 0xE2 with data bytes 0 (8192 & 0x7f) and 64
            // (8192 >> 7).
            int bend = pitchBendSlider.getValue() + 8192;    // 14-bit unsigned pitch-bend value
            // The pitch-bend status carries the channel in its low 4 bits. The data bytes are the
            // low 7 bits, then the high 7 bits.
            message.setMessage(ShortMessage.PITCH_BEND | channel, bend & 0x7f, bend >> 7 & 0x7f);
            // The message goes through sendMessage, so it is dropped while there is no connection.
            sendMessage(message);
        } catch (InvalidMidiDataException ex) {
            ex.printStackTrace();
        }
    }

    void resetButtonActionPerformed(ActionEvent evt) {
        // Only sets a flag for another reader; nothing in this method sends the reset itself.
        // Presses during initialisation or while disconnected are ignored.
        if (busyCount == 0 && midiSink != null && midiSink.isConnected()) resetPressed = true;
    }

    void allNotesOffButtonActionPerformed(ActionEvent evt) {
        if (busyCount == 0) {
            // The flag is raised only while connected, but the local panel below is cleared even
            // when offline.
            if (midiSink != null && midiSink.isConnected()) allNotesOffPressed = true;
            synchronized(instrumentLock){
                // Taken under instrumentLock so the panel cannot be replaced by selectInstrument
                // during the call.
                instrument.allNotesOff();
            }
        }
    }

    void instrumentComboActionPerformed(ActionEvent evt) {
        int selectedIndex;
        // getSelectedIndex returns -1 when nothing is selected; choosing the instrument that is
        // already shown does nothing.
        if (busyCount == 0 && (selectedIndex = instrumentCombo.getSelectedIndex()) != -1 && selectedIndex != instrumentIndex) {
            try {
                selectInstrument(selectedIndex, true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
