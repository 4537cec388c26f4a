/*
 * Provides a Swing window that sets up an ACOS6 SAM with master keys and then uses that SAM to
 * derive and write keys into an ACOS3 card. Two PcscReader objects carry all traffic: samControl
 * serves the SAM tab through acos6, and piccControl serves the card tab through acos3 and
 * cardSelector. Each tab needs Initialize, then Connect, then its action buttons; Connect enables
 * the tab's panel. Generate Keys then Save Keys share state only through the text fields:
 * generated values are shown there and parsed back from there. Every APDU sent or received is
 * echoed into the log area through the TransmitApduHandler callbacks.
 */
import Acos.Acos3;
import Acos.Acos3.CODE_TYPE;
import Acos.Acos3.INTERNAL_FILE;
import Acos.Acos6;
import Acos.Acos6.GENERATE_KEY_SIZE;
import Acos.Acos6.RECORD_REFERENCE;

import AcsCommon.Helper;

import Pcsc.CardSelector;
import Pcsc.PcscProvider;
import Pcsc.PcscReader;
import Pcsc.ReaderEvent;
import Pcsc.ReaderEvent.TransmitApduEventArg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.smartcardio.CardException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Registers itself as the APDU listener on both readers, so any command issued through acos3,
 * acos6 or cardSelector lands in the log through onSendCommand and onReceiveCommand.
 */
public class ACOS6SAMKeyManagement extends JFrame implements ReaderEvent.TransmitApduHandler {

	private static final long serialVersionUID = 1L;
	/**
	 * The window the user sees is this separate JFrame; main shows this field, not the
	 * ACOS6SAMKeyManagement instance itself, and every component is added to its content pane.
	 */
	private JFrame frame;
	private JTextField textFieldIssuerCode;
	private JTextField textFieldCardKey;
	private JTextField textFieldTerminalKey;
	private JTextField textFieldDebitKey;
	private JTextField textFieldCreditKey;
	private JTextField textFieldCertifyKey;
	private JTextField textFieldRevokeDebitKey;
	private JTextField textFieldSAMGlobalPIN;
	private JTextField textFieldGeneratedCardKey;
	private JTextField textFieldGeneratedIssuerCode;
	private JTextField textFieldACOSCardPIN;
	private JTextField textFieldCardSerialNumber;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JTextField textFieldGenerated3DesCardKey;
	private JTextField textFieldGenerated3DesTerminalKey;
	private JTextField textFieldGeneratedTerminalKey;
	private JTextField textFieldGenerated3DesDebitKey;
	private JTextField textFieldGeneratedDebitKey;
	private JTextField textFieldGenerated3DesCreditKey;
	private JTextField textFieldGeneratedCreditKey;
	private JTextField textFieldGenerated3DesCertifyKey;
	private JTextField textFieldGeneratedCertifyKey;
	private JTextField textFieldGenerated3DesRevokeDebitKey;
	private JTextField textFieldGeneratedRevokeDebitKey;

	private JButton buttonClear;
	private JButton buttonReset;
	private JButton buttonQuit;
	private JTextArea textArea;
	private JPanel panelSAM;
	private JPanel panelMaster;
	private JComboBox<String> comboBoxReader;
	private JButton btnInitialize;
	private JButton btnConnect;
	private JButton btnInitializeSam;
	private JPanel panelACOS;
	private JPanel panelGenerated;
	private JComboBox<String> comboBoxReaderAcos;
	private JButton btnInitializeAcos;
	private JButton btnConnectAcos;
	private JButton btnSaveKeys;
	private JButton btnGenerateKeys;
	private JRadioButton rdbtnDES;
	private JRadioButton rdbtn3des;
	
	/**
	 * Two independent reader sessions, so the SAM and the card can be connected to different
	 * readers at the same time; Reset and Quit disconnect each one only if its connection is
	 * active.
	 */
	private PcscReader piccControl = new PcscReader();
	private PcscReader samControl = new PcscReader();
	/**
	 * acos3 sends its commands through piccControl and acos6 through samControl, so card-side and
	 * SAM-side steps in the handlers run over whichever reader each tab connected.
	 */
	private Acos3 acos3 = new Acos3(piccControl);
	private Acos6 acos6 = new Acos6(samControl);
	private CardSelector cardSelector = new CardSelector(piccControl);
	
	// Issuer code submitted to the ACOS3 card (placeholder)
    private byte[] issuerCode = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread; a failure in the constructor is
		// only printed, and no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ACOS6SAMKeyManagement window = new ACOS6SAMKeyManagement();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public ACOS6SAMKeyManagement() {
		// Each reader gets its own ReaderEvent with this object as listener before any command can
		// be sent, so the first APDU of a session is already logged.
		piccControl.setEventHandler(new ReaderEvent());
		piccControl.getEventHandler().addEventListener(this);
		samControl.setEventHandler(new ReaderEvent());
		samControl.getEventHandler().addEventListener(this);
		// initialize must run first because resetControls touches the combo boxes, buttons, panels
		// and log area it creates.
		initialize();
		resetControls();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 976, 668);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout every component is placed by the absolute bounds given below, which
		// is why the frame is not resizable.
		frame.getContentPane().setLayout(null);
		
		JLabel lblApduLogs = new JLabel("APDU Logs:");
		lblApduLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblApduLogs.setBounds(516, 11, 87, 16);
		frame.getContentPane().add(lblApduLogs);
		
		buttonClear = new JButton("Clear");
		buttonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonClear.setBounds(505, 593, 140, 25);
		frame.getContentPane().add(buttonClear);
		
		buttonReset = new JButton("Reset");
		buttonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		// Reset stays disabled until a successful Connect on either tab enables it.
		buttonReset.setEnabled(false);
		buttonReset.setBounds(660, 593, 140, 25);
		frame.getContentPane().add(buttonReset);
		
		buttonQuit = new JButton("Quit");
		buttonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonQuit.setBounds(810, 593, 140, 25);
		frame.getContentPane().add(buttonQuit);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(505, 38, 445, 544);
		frame.getContentPane().add(scrollPane);
		
		textArea = new JTextArea();
		scrollPane.setViewportView(textArea);
		textArea.setText("");
		textArea.setLineWrap(true);
		
		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		tabbedPane.setToolTipText("");
		tabbedPane.setBounds(10, 11, 485, 596);
		frame.getContentPane().add(tabbedPane);
		
		panelSAM = new JPanel();
		panelSAM.setToolTipText("");
		tabbedPane.addTab("SAM Initialization", null, panelSAM, null);
		panelSAM.setLayout(null);
		
		panelMaster = new JPanel();
		panelMaster.setLayout(null);
		panelMaster.setBorder(new TitledBorder(null, "SAM Master Keys", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelMaster.setBounds(10, 113, 460, 444);
		panelSAM.add(panelMaster);
		
		btnInitializeSam = new JButton("Initialize SAM");
		btnInitializeSam.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitializeSam.setEnabled(true);
		btnInitializeSam.setBounds(313, 381, 137, 25);
		panelMaster.add(btnInitializeSam);
		
		textFieldIssuerCode = new JTextField();
		textFieldIssuerCode.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldIssuerCode.setColumns(10);
		// The 32 and 16 caps used for these fields are the same lengths checkLength later requires
		// exactly before Initialize SAM or Generate Keys proceeds.
		textFieldIssuerCode.setDocument(new JTextFieldLimit(32, false));
		textFieldIssuerCode.setBounds(155, 94, 295, 30);
		panelMaster.add(textFieldIssuerCode);
		
		JLabel lblIssuerCodeIc = new JLabel("Issuer Code (IC)");
		lblIssuerCodeIc.setBounds(10, 102, 135, 14);
		panelMaster.add(lblIssuerCodeIc);
		
		JLabel lblSeparator = new JLabel("---------------------------------------- SAM Master Keys ----------------------------------------");
		lblSeparator.setHorizontalAlignment(SwingConstants.CENTER);
		lblSeparator.setBounds(10, 69, 440, 14);
		panelMaster.add(lblSeparator);
		
		textFieldCardKey = new JTextField();
		textFieldCardKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldCardKey.setColumns(10);
		textFieldCardKey.setDocument(new JTextFieldLimit(32, false));
		textFieldCardKey.setBounds(155, 135, 295, 30);
		panelMaster.add(textFieldCardKey);
		
		JLabel lblCardKeykc = new JLabel("Card Key (Kc)");
		lblCardKeykc.setBounds(10, 143, 135, 14);
		panelMaster.add(lblCardKeykc);
		
		textFieldTerminalKey = new JTextField();
		textFieldTerminalKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldTerminalKey.setColumns(10);
		textFieldTerminalKey.setDocument(new JTextFieldLimit(32, false));
		textFieldTerminalKey.setBounds(155, 176, 295, 30);
		panelMaster.add(textFieldTerminalKey);
		
		JLabel lblTerminalKeykt = new JLabel("Terminal Key (Kt)");
		lblTerminalKeykt.setBounds(10, 184, 135, 14);
		panelMaster.add(lblTerminalKeykt);
		
		textFieldDebitKey = new JTextField();
		textFieldDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldDebitKey.setColumns(10);
		textFieldDebitKey.setDocument(new JTextFieldLimit(32, false));
		textFieldDebitKey.setBounds(155, 217, 295, 30);
		panelMaster.add(textFieldDebitKey);
		
		JLabel lblDebitKeykd = new JLabel("Debit Key (Kd)");
		lblDebitKeykd.setBounds(10, 225, 135, 14);
		panelMaster.add(lblDebitKeykd);
		
		textFieldCreditKey = new JTextField();
		textFieldCreditKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldCreditKey.setColumns(10);
		textFieldCreditKey.setDocument(new JTextFieldLimit(32, false));
		textFieldCreditKey.setBounds(155, 258, 295, 30);
		panelMaster.add(textFieldCreditKey);
		
		JLabel lblCreditKeykcr = new JLabel("Credit Key (Kcr)");
		lblCreditKeykcr.setBounds(10, 266, 135, 14);
		panelMaster.add(lblCreditKeykcr);
		
		textFieldCertifyKey = new JTextField();
		textFieldCertifyKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldCertifyKey.setColumns(10);
		textFieldCertifyKey.setDocument(new JTextFieldLimit(32, false));
		textFieldCertifyKey.setBounds(155, 299, 295, 30);
		panelMaster.add(textFieldCertifyKey);
		
		JLabel lblCertifyKeykcf = new JLabel("Certify Key (Kcf)");
		lblCertifyKeykcf.setBounds(10, 307, 135, 14);
		panelMaster.add(lblCertifyKeykcf);
		
		textFieldRevokeDebitKey = new JTextField();
		textFieldRevokeDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldRevokeDebitKey.setColumns(10);
		textFieldRevokeDebitKey.setDocument(new JTextFieldLimit(32, false));
		textFieldRevokeDebitKey.setBounds(155, 340, 295, 30);
		panelMaster.add(textFieldRevokeDebitKey);
		
		JLabel lblRevokeDebitKeykrd = new JLabel("Revoke Debit Key (Krd)");
		lblRevokeDebitKeykrd.setBounds(10, 348, 135, 14);
		panelMaster.add(lblRevokeDebitKeykrd);
		
		textFieldSAMGlobalPIN = new JTextField();
		textFieldSAMGlobalPIN.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldSAMGlobalPIN.setColumns(10);
		textFieldSAMGlobalPIN.setDocument(new JTextFieldLimit(16, false));
		textFieldSAMGlobalPIN.setBounds(155, 28, 295, 30);
		panelMaster.add(textFieldSAMGlobalPIN);
		
		JLabel lblSamGlobalPin = new JLabel("SAM Global PIN");
		lblSamGlobalPin.setBounds(10, 36, 135, 14);
		panelMaster.add(lblSamGlobalPin);
		
		comboBoxReader = new JComboBox<String>();
		comboBoxReader.setBounds(10, 25, 293, 20);
		panelSAM.add(comboBoxReader);
		comboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		// The reader list is filled and enabled only by the tab's Initialize button.
		comboBoxReader.setEnabled(false);
		
		btnInitialize = new JButton("Initialize");
		btnInitialize.setBounds(313, 25, 137, 25);
		panelSAM.add(btnInitialize);
		btnInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitialize.setEnabled(true);
		
		btnConnect = new JButton("Connect");
		btnConnect.setBounds(313, 56, 137, 25);
		panelSAM.add(btnConnect);
		btnConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		// Connect is enabled only after Initialize has listed the readers.
		btnConnect.setEnabled(false);
		
		panelACOS = new JPanel();
		tabbedPane.addTab("ACOS Card Initialization", null, panelACOS, null);
		panelACOS.setLayout(null);
		
		panelGenerated = new JPanel();
		panelGenerated.setLayout(null);
		panelGenerated.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)), "Generated Keys", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelGenerated.setBounds(10, 90, 460, 467);
		panelACOS.add(panelGenerated);
		
		btnSaveKeys = new JButton("Save Keys");
		btnSaveKeys.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnSaveKeys.setEnabled(true);
		btnSaveKeys.setBounds(313, 429, 137, 25);
		panelGenerated.add(btnSaveKeys);
		
		textFieldGeneratedCardKey = new JTextField();
		// The generated fields are read-only; they are filled by Generate Keys and read back as
		// the source of the bytes written by Save Keys.
		textFieldGeneratedCardKey.setEditable(false);
		textFieldGeneratedCardKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedCardKey.setColumns(10);
		textFieldGeneratedCardKey.setBounds(155, 181, 147, 30);
		panelGenerated.add(textFieldGeneratedCardKey);
		
		JLabel lblIssuerCodeIc_1 = new JLabel("Issuer Code (IC)");
		lblIssuerCodeIc_1.setBounds(10, 148, 135, 14);
		panelGenerated.add(lblIssuerCodeIc_1);
		
		textFieldGeneratedIssuerCode = new JTextField();
		textFieldGeneratedIssuerCode.setEditable(false);
		textFieldGeneratedIssuerCode.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedIssuerCode.setColumns(10);
		textFieldGeneratedIssuerCode.setBounds(155, 140, 295, 30);
		panelGenerated.add(textFieldGeneratedIssuerCode);
		
		JLabel lblCardKeykc_1 = new JLabel("Card Key (Kc)");
		lblCardKeykc_1.setBounds(10, 189, 135, 14);
		panelGenerated.add(lblCardKeykc_1);
		
		JLabel lblTerminalKeykt_1 = new JLabel("Terminal Key (Kt)");
		lblTerminalKeykt_1.setBounds(10, 230, 135, 14);
		panelGenerated.add(lblTerminalKeykt_1);
		
		JLabel lblDebitKeykd_1 = new JLabel("Debit Key (Kd)");
		lblDebitKeykd_1.setBounds(10, 271, 135, 14);
		panelGenerated.add(lblDebitKeykd_1);
		
		JLabel lblCreditKeykcr_1 = new JLabel("Credit Key (Kcr)");
		lblCreditKeykcr_1.setBounds(10, 312, 135, 14);
		panelGenerated.add(lblCreditKeykcr_1);
		
		JLabel lblCertifyKeykcf_1 = new JLabel("Certify Key (Kcf)");
		lblCertifyKeykcf_1.setBounds(10, 353, 135, 14);
		panelGenerated.add(lblCertifyKeykcf_1);
		
		JLabel lblRevokeDebitKeykrd_1 = new JLabel("Revoke Debit Key (Krd)");
		lblRevokeDebitKeykrd_1.setBounds(10, 394, 135, 14);
		panelGenerated.add(lblRevokeDebitKeykrd_1);
		
		textFieldACOSCardPIN = new JTextField();
		textFieldACOSCardPIN.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldACOSCardPIN.setColumns(10);
		textFieldACOSCardPIN.setDocument(new JTextFieldLimit(16, false));
		textFieldACOSCardPIN.setBounds(155, 62, 295, 30);
		panelGenerated.add(textFieldACOSCardPIN);
		
		JLabel lblAcosCardPin = new JLabel("ACOS Card PIN");
		lblAcosCardPin.setBounds(10, 70, 135, 14);
		panelGenerated.add(lblAcosCardPin);
		
		textFieldCardSerialNumber = new JTextField();
		textFieldCardSerialNumber.setEditable(false);
		textFieldCardSerialNumber.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldCardSerialNumber.setColumns(10);
		textFieldCardSerialNumber.setBounds(155, 21, 295, 30);
		panelGenerated.add(textFieldCardSerialNumber);
		
		JLabel lblCardSerialNumber = new JLabel("Card Serial Number");
		lblCardSerialNumber.setBounds(10, 29, 135, 14);
		panelGenerated.add(lblCardSerialNumber);
		
		btnGenerateKeys = new JButton("Generate Keys");
		btnGenerateKeys.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnGenerateKeys.setEnabled(true);
		btnGenerateKeys.setBounds(155, 429, 137, 25);
		panelGenerated.add(btnGenerateKeys);
		
		rdbtnDES = new JRadioButton("DES");
		// The group starts with neither button selected; Generate Keys treats anything other than
		// a selected 3DES button as DES.
		buttonGroup.add(rdbtnDES);
		rdbtnDES.setBounds(155, 99, 109, 23);
		panelGenerated.add(rdbtnDES);
		
		rdbtn3des = new JRadioButton("3DES");
		buttonGroup.add(rdbtn3des);
		rdbtn3des.setBounds(316, 99, 109, 23);
		panelGenerated.add(rdbtn3des);
		
		textFieldGenerated3DesTerminalKey = new JTextField();
		textFieldGenerated3DesTerminalKey.setEditable(false);
		textFieldGenerated3DesTerminalKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesTerminalKey.setColumns(10);
		// The right-hand column at x 302 holds the second key of each 3DES pair; the left column
		// at x 155 holds the first key, which is the only key in DES mode.
		textFieldGenerated3DesTerminalKey.setBounds(302, 222, 148, 30);
		panelGenerated.add(textFieldGenerated3DesTerminalKey);
		
		textFieldGeneratedTerminalKey = new JTextField();
		textFieldGeneratedTerminalKey.setEditable(false);
		textFieldGeneratedTerminalKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedTerminalKey.setColumns(10);
		textFieldGeneratedTerminalKey.setBounds(155, 222, 147, 30);
		panelGenerated.add(textFieldGeneratedTerminalKey);
		
		textFieldGenerated3DesDebitKey = new JTextField();
		textFieldGenerated3DesDebitKey.setEditable(false);
		textFieldGenerated3DesDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesDebitKey.setColumns(10);
		textFieldGenerated3DesDebitKey.setBounds(302, 263, 148, 30);
		panelGenerated.add(textFieldGenerated3DesDebitKey);
		
		textFieldGeneratedDebitKey = new JTextField();
		textFieldGeneratedDebitKey.setEditable(false);
		textFieldGeneratedDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedDebitKey.setColumns(10);
		textFieldGeneratedDebitKey.setBounds(155, 263, 147, 30);
		panelGenerated.add(textFieldGeneratedDebitKey);
		
		textFieldGenerated3DesCreditKey = new JTextField();
		textFieldGenerated3DesCreditKey.setEditable(false);
		textFieldGenerated3DesCreditKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesCreditKey.setColumns(10);
		textFieldGenerated3DesCreditKey.setBounds(302, 304, 148, 30);
		panelGenerated.add(textFieldGenerated3DesCreditKey);
		
		textFieldGeneratedCreditKey = new JTextField();
		textFieldGeneratedCreditKey.setEditable(false);
		textFieldGeneratedCreditKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedCreditKey.setColumns(10);
		textFieldGeneratedCreditKey.setBounds(155, 304, 147, 30);
		panelGenerated.add(textFieldGeneratedCreditKey);
		
		textFieldGenerated3DesCertifyKey = new JTextField();
		textFieldGenerated3DesCertifyKey.setEditable(false);
		textFieldGenerated3DesCertifyKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesCertifyKey.setColumns(10);
		textFieldGenerated3DesCertifyKey.setBounds(302, 347, 148, 30);
		panelGenerated.add(textFieldGenerated3DesCertifyKey);
		
		textFieldGeneratedCertifyKey = new JTextField();
		textFieldGeneratedCertifyKey.setEditable(false);
		textFieldGeneratedCertifyKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedCertifyKey.setColumns(10);
		textFieldGeneratedCertifyKey.setBounds(155, 347, 147, 30);
		panelGenerated.add(textFieldGeneratedCertifyKey);
		
		textFieldGenerated3DesRevokeDebitKey = new JTextField();
		textFieldGenerated3DesRevokeDebitKey.setEditable(false);
		textFieldGenerated3DesRevokeDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesRevokeDebitKey.setColumns(10);
		textFieldGenerated3DesRevokeDebitKey.setBounds(302, 386, 148, 30);
		panelGenerated.add(textFieldGenerated3DesRevokeDebitKey);
		
		textFieldGeneratedRevokeDebitKey = new JTextField();
		textFieldGeneratedRevokeDebitKey.setEditable(false);
		textFieldGeneratedRevokeDebitKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGeneratedRevokeDebitKey.setColumns(10);
		textFieldGeneratedRevokeDebitKey.setBounds(155, 386, 147, 30);
		panelGenerated.add(textFieldGeneratedRevokeDebitKey);
		
		textFieldGenerated3DesCardKey = new JTextField();
		textFieldGenerated3DesCardKey.setEditable(false);
		textFieldGenerated3DesCardKey.setBounds(302, 181, 148, 30);
		panelGenerated.add(textFieldGenerated3DesCardKey);
		textFieldGenerated3DesCardKey.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldGenerated3DesCardKey.setColumns(10);
		
		comboBoxReaderAcos = new JComboBox<String>();
		comboBoxReaderAcos.setBounds(10, 23, 293, 20);
		panelACOS.add(comboBoxReaderAcos);
		comboBoxReaderAcos.setFont(new Font("Verdana", Font.PLAIN, 12));
		comboBoxReaderAcos.setEnabled(false);
		
		btnInitializeAcos = new JButton("Initialize");
		btnInitializeAcos.setBounds(313, 23, 157, 25);
		panelACOS.add(btnInitializeAcos);
		btnInitializeAcos.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitializeAcos.setEnabled(true);
		
		btnConnectAcos = new JButton("Connect");
		btnConnectAcos.setBounds(313, 54, 157, 25);
		panelACOS.add(btnConnectAcos);
		btnConnectAcos.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnConnectAcos.setEnabled(false);
		// Clears only the log; text fields and connections are left as they are.
		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textArea.setText("");
			}
		});
		
		// Disconnects whichever readers are connected and then restores the start state; since
		// resetControls disables both key panels, every text field in them is emptied too.
		buttonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (piccControl.isConnectionActive())
						piccControl.disconnect();
					if (samControl.isConnectionActive())
						samControl.disconnect();
					resetControls();
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
					
			}
		});
		
		// Ends both reader sessions before disposing the window; a failure in either disconnect
		// shows an error and leaves the window open.
		buttonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (piccControl.isConnectionActive())
						piccControl.disconnect();
					if (samControl.isConnectionActive())
						samControl.disconnect();
					System.gc();
					frame.dispose();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
		
		// ----------------- SAM initialization

		btnInitialize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Falls back to the first reader when no name matches.
				int index = 0;
				comboBoxReader.setEnabled(true);
				comboBoxReader.removeAllItems();
				
				try {
					String[] readers = samControl.listTerminals();
					for (int i = 0; i < readers.length; i++) {
						comboBoxReader.addItem(readers[i]);
						// The last reader whose name contains "SAM" wins; with readers ["R PICC
						// 0", "R SAM 0"] the loop leaves index 1 selected.
						if (readers[i].contains("SAM"))
							index = i;
					}
					// Selecting an index in an empty combo box would throw, so selection happens
					// only when at least one reader was found.
					if (readers.length > 0)
						comboBoxReader.setSelectedIndex(index);
					btnConnect.setEnabled(true);
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});
		
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (samControl.isConnectionActive()) {
						samControl.disconnect();
					}
					// Any earlier SAM session is closed first so connect opens a fresh one on the
					// selected reader, passing "*" as the protocol string.
					samControl.connect(comboBoxReader.getSelectedIndex(), "*");
					displayMessage("\r\nSuccessfully connected to " + comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()));
					
					btnInitialize.setEnabled(false);
					btnConnect.setEnabled(false);
					buttonReset.setEnabled(true);
					comboBoxReader.setEnabled(false);
					// Enabling the panel recursively makes the SAM Global PIN, issuer code, key
					// fields and Initialize SAM usable.
					setEnabled(panelMaster, true);					
				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});
		
		btnInitializeSam.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Each field must have exactly its full length; checks run top to bottom and stop
				// at the first mismatch, which shows a message and moves focus to that field.
				if (checkLength(textFieldSAMGlobalPIN, 16, "SAM Global PIN") == false)
					return;
				if (checkLength(textFieldIssuerCode, 32, "Issuer Code") == false)
					return;
				if (checkLength(textFieldCardKey, 32, "Card Key") == false)
					return;
				if (checkLength(textFieldTerminalKey, 32, "Terminal Key") == false)
					return;
				if (checkLength(textFieldDebitKey, 32, "Debit Key") == false)
					return;
				if (checkLength(textFieldCreditKey, 32, "Credit Key") == false)
					return;
				if (checkLength(textFieldCertifyKey, 32, "Certify Key") == false)
					return;
				if (checkLength(textFieldRevokeDebitKey, 32, "Revoke Debit Key") == false)
					return;
				// Text is converted with Helper.getBytes; the copies below need at least 8 bytes
				// for the PIN and 16 for each key, and a shorter array throws and ends in the
				// error dialog.
				byte[] SAMGlobalPIN = Helper.getBytes(textFieldSAMGlobalPIN.getText());
				byte[] issuerCode = Helper.getBytes(textFieldIssuerCode.getText());
				byte[] cardKey = Helper.getBytes(textFieldCardKey.getText());
				byte[] terminalKey = Helper.getBytes(textFieldTerminalKey.getText());
				byte[] debitKey = Helper.getBytes(textFieldDebitKey.getText());
				byte[] creditKey = Helper.getBytes(textFieldCreditKey.getText());
				byte[] certifyKey = Helper.getBytes(textFieldCertifyKey.getText());
				byte[] revokeDebitKey = Helper.getBytes(textFieldRevokeDebitKey.getText());
				byte[] data = null;
				try {
					
					// Clear Card
					displayMessage("Clear Card");
					// Erases the SAM before rebuilding its file structure; every command below
					// assumes this empty start.
					acos6.clearCard();
					
					// Reconnect again
					displayMessage("Reconnecting...");
					// A new connection is opened on the same reader before the file creation
					// commands are sent.
					samControl.connect(comboBoxReader.getSelectedIndex(), "*");
					displayMessage("Reader is reconnected successfully!\r\n");
					
					// Create File
					displayMessage("\nCreate File");
					// Each createFile receives a complete fixed template; changing a byte or
					// reordering the four calls changes the structure that later update and append
					// commands act on.
					data = new byte[] { 
						0x62, 0x0C, (byte) 0x80, 0x02, 0x2C, 0x00, (byte) 0x82, 0x02, 0x3F, (byte) 0xFF, (byte) 0x83, 0x02,
						0x3F, 0x00
					};
					acos6.createFile(data);
					displayMessage("Master File Created");
					
					// Create File
					displayMessage("\nCreate File");
					data = new byte[] {
					0x62, 0x19, (byte) 0x83, 0x02, (byte) 0xFF, 0x0A, (byte) 0x88, 0x01, 0x01, (byte) 0x82, 0x06, 0x0C,
					0x00, 0x00, 0x0A, 0x00, 0x01, (byte) 0x8C, 0x08, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
					0x27, 0x27, (byte) 0xFF
					};
					acos6.createFile(data);
					displayMessage("EF1 Created");
					
					// Update Record
					displayMessage("\nUpdate Record/Write Record");
					// Record layout is 10 bytes: the two fixed leading bytes, then the first 8
					// bytes of the converted PIN at offsets 2 to 9.
					data = new byte[10];
					byte[] offset = new byte[0];
					data[0] = 0x01;
					data[1] = (byte) 0x88;
					System.arraycopy(SAMGlobalPIN, 0, data, 2, 8);				
					// An empty offset array is passed; the record is addressed by index 1 through
					// RECORD_REFERENCE.RECORD_INDEX.
					acos6.updateRecord((byte)0x01, offset, RECORD_REFERENCE.RECORD_INDEX, data);
					displayMessage("Global PIN set");
					
					// Create File
					displayMessage("\nCreate File");
					data = new byte[] {
							0x62, 0x29, (byte) 0x82, 0x01, 0x38, (byte) 0x83, 0x02, 0x11, 0x00, (byte) 0x8A, 0x01, 0x01,
							(byte) 0x8C, 0x08, 0x7F, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, (byte) 0x8D, 0x02, 0x41, 
							0x03, (byte) 0x80, 0x02, 0x03, 0x20, (byte) 0xAB, 0x0B, (byte) 0x84, 0x01, (byte) 0x88, (byte) 0xA4,
							0x06, (byte) 0x83, 0x01, (byte) 0x81, (byte) 0x95, 0x01, (byte) 0xFF
							};
					acos6.createFile(data);
					displayMessage("Dedicated File Created");
					
					// Create File
					displayMessage("\nCreate File");
					data = new byte[] {
							0x62, 0x1B, (byte) 0x82, 0x05, 0x0C, 0x41, 0x00, 0x16,  0x08, (byte) 0x83, 0x02, 0x11,
							0x01, (byte) 0x88, 0x01, 0x02, (byte) 0x8A, 0x01, 0x01, (byte) 0x8C, 0x08, 0x7F, 0x03,
							0x03, 0x03, 0x03, 0x03, 0x03, 0x03
							};
					acos6.createFile(data);
					displayMessage("EF2 Created");
					
					// One 22-byte buffer is reused for all seven appends: only byte 0 and bytes 6
					// to 21 are overwritten each time, so bytes 1 to 5 keep this template for
					// every record.
					data = new byte[] {
							0x00, 0x03, (byte) 0xFF, (byte) 0xFF, (byte) 0x88, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
							};
					
					// Append Record
					displayMessage("\nAppend Record");
					// Leading bytes 0x81 to 0x87 tag the seven records in order; Generate Keys
					// later passes these same values to generateKey for the issuer code and each
					// key.
					data[0] = (byte) 0x81;
					// Copies exactly the first 16 converted bytes into offsets 6 to 21,
					// overwriting the previous record's key.
					System.arraycopy(issuerCode, 0, data, 6, 16);
					// No file ID is passed to appendRecord, so these records go to whatever file
					// the card holds current after the last createFile.
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x82;
					System.arraycopy(cardKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x83;
					System.arraycopy(terminalKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x84;
					System.arraycopy(debitKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x85;
					System.arraycopy(creditKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x86;
					System.arraycopy(certifyKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
					// Append Record
					displayMessage("\nAppend Record");
					data[0] = (byte) 0x87;
					System.arraycopy(revokeDebitKey, 0, data, 6, 16);
					acos6.appendRecord(data);
					
				}  catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
				
			}
		});
		
		// ---------- ACOS card initialization
		
		btnInitializeAcos.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Falls back to the first reader when none matches "PICC"; the last matching
				// reader wins, as on the SAM tab.
				int index = 0;
				comboBoxReaderAcos.setEnabled(true);
				comboBoxReaderAcos.removeAllItems();
				
				try {
					String[] readers = piccControl.listTerminals();
					for (int i = 0; i < readers.length; i++) {
						comboBoxReaderAcos.addItem(readers[i]);
						if (readers[i].contains("PICC"))
							index = i;
					}
					if (readers.length > 0)
						comboBoxReaderAcos.setSelectedIndex(index);
					btnConnectAcos.setEnabled(true);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");					
				}
			}
		});
		
		btnConnectAcos.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (piccControl.isConnectionActive())
						piccControl.disconnect();
					piccControl.connect(comboBoxReaderAcos.getSelectedIndex(), "*");
					displayMessage("\r\nSuccessfully connected to " + comboBoxReaderAcos.getItemAt(comboBoxReaderAcos.getSelectedIndex()));
					// Only a card whose ATR cardSelector names "ACOS3" unlocks the tab; any other
					// card stays connected but the controls remain disabled.
					if ("ACOS3".equals(cardSelector.getCardNameOnRid(piccControl.getAtr()))) {
						displayMessage("\r\nChip Type: ACOS3");
						btnInitializeAcos.setEnabled(false);
						btnConnectAcos.setEnabled(false);
						buttonReset.setEnabled(true);
						comboBoxReaderAcos.setEnabled(false);
						// The recursive enable also re-enables the read-only generated fields, but
						// setEditable(false) still keeps them from being typed into.
						setEnabled(panelGenerated, true);
						textFieldACOSCardPIN.setEditable(true);
						// Save Keys stays off until Generate Keys succeeds, since it reads its
						// bytes from the generated fields.
						btnSaveKeys.setEnabled(false);						
					}
					else {
						displayErrorMessage("Card not supported. Please use ACOS3 card.\r\n");
					}
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		
		btnGenerateKeys.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// data starts at 8 bytes only so its length can size the read below; it is
				// replaced by the reply.
				byte[] data = new byte[8];
				byte[] complementedSerial = new byte[8];
				// The ACOS card PIN must be exactly 16 characters before any APDU is sent.
				if (checkLength(textFieldACOSCardPIN, 16, "SAM Global PIN") == false)
					return;
				boolean isDes = true;
				byte[] acosKeyPIN = Helper.getBytes(textFieldACOSCardPIN.getText());
				if (rdbtn3des.isSelected())
					isDes = false;
				
				try {
					
					// Select File
					displayMessage("\nSelect File");
					byte[] fileID = new byte[] {0x11, 0x00};
					// Selects file 11 00 on the SAM and verifies reference 0x01 with the entered
					// PIN; a rejection throws and stops before any key is derived.
					acos6.selectFile(fileID);
					
					// Verify
					displayMessage("\nVerify");
					acos6.verify((byte)0x01, acosKeyPIN);
					
					// Select File
					displayMessage("\nSelect File");
					// The serial number is read from the card through acos3, while every key is
					// derived by the SAM through acos6.
					acos3.selectFile(Acos3.INTERNAL_FILE.MCUID_FILE);
					
					// Read Record
					displayMessage("\nRead Record");
					// data is used here only for its size, 8. complementedSerial is also 8 long,
					// so the complement loop relies on the reply being no longer than the 8 bytes
					// asked for.
					data = acos3.readRecord((byte) 0x00, (byte) 0x00, (byte) data.length);
					textFieldCardSerialNumber.setText(Helper.byteAsString(data, true));
					
					// Complement the serial number for the second half of the 3DES keys
					for (int i = 0; i < data.length; i++) {
						// Bitwise NOT of each serial byte: 0x12 becomes 0xED and 0x00 becomes
						// 0xFF; this complemented serial is the input for the second key of each
						// 3DES pair.
						complementedSerial[i] = (byte) ~data[i];
					}
					
					// Generate Issuer Code
					displayMessage("\nGenerate Key");
					// The second argument matches the record tag written on the SAM tab (0x81
					// issuer code up to 0x87 revoke debit key), and the card serial is the
					// derivation input for each one.
					byte[] issuerCode = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x81, data);
					displayMessage("Get Response");
					// The issuer code is formatted with the flag true, unlike the keys; Save Keys
					// parses this field with a space separator and the key fields without one, so
					// the two formats must stay paired.
					textFieldGeneratedIssuerCode.setText(Helper.byteAsString(issuerCode, true));
					
					// Generate Card Key
					displayMessage("\nGenerate Key");
					byte[] cardKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x82, data);
					displayMessage("Get Response");
					textFieldGeneratedCardKey.setText(Helper.byteAsString(cardKey, false));
					
					// Generate Terminal Key
					displayMessage("\nGenerate Key");
					byte[] terminalKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x83, data);
					displayMessage("Get Response");
					textFieldGeneratedTerminalKey.setText(Helper.byteAsString(terminalKey, false));
					
					// Generate Debit Key
					displayMessage("\nGenerate Key");
					byte[] debitKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x84, data);
					displayMessage("Get Response");
					textFieldGeneratedDebitKey.setText(Helper.byteAsString(debitKey, false));
					
					// Generate Credit Key
					displayMessage("\nGenerate Key");
					byte[] creditKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x85, data);
					displayMessage("Get Response");
					textFieldGeneratedCreditKey.setText(Helper.byteAsString(creditKey, false));
					
					// Generate Certify Key
					displayMessage("\nGenerate Key");
					byte[] certifyKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x86, data);
					displayMessage("Get Response");
					textFieldGeneratedCertifyKey.setText(Helper.byteAsString(certifyKey, false));
					
					// Generate Revoke Debit Key
					displayMessage("\nGenerate Key");
					byte[] revokeDebitKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x87, data);
					displayMessage("Get Response");
					textFieldGeneratedRevokeDebitKey.setText(Helper.byteAsString(revokeDebitKey, false));
					
					// Emptying the 3DES fields is what Save Keys later reads as DES mode, so a DES
					// run after an earlier 3DES run cannot leave stale second halves behind.
					if (isDes) {
						textFieldGenerated3DesCardKey.setText("");
						textFieldGenerated3DesTerminalKey.setText("");
						textFieldGenerated3DesDebitKey.setText("");
						textFieldGenerated3DesCreditKey.setText("");
						textFieldGenerated3DesCertifyKey.setText("");
						textFieldGenerated3DesRevokeDebitKey.setText("");
					}
					else {
						// Generate Card Key
						displayMessage("\nGenerate Key");
						// Same key tags as above, but derived from the complemented serial; the
						// issuer code has no second half.
						cardKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x82, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesCardKey.setText(Helper.byteAsString(cardKey, false));
						
						// Generate Terminal Key
						displayMessage("\nGenerate Key");
						terminalKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x83, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesTerminalKey.setText(Helper.byteAsString(terminalKey, false));
						
						// Generate Debit Key
						displayMessage("\nGenerate Key");
						debitKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x84, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesDebitKey.setText(Helper.byteAsString(debitKey, false));
						
						// Generate Credit Key
						displayMessage("\nGenerate Key");
						creditKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x85, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesCreditKey.setText(Helper.byteAsString(creditKey, false));
						
						// Generate Certify Key
						displayMessage("\nGenerate Key");
						certifyKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x86, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesCertifyKey.setText(Helper.byteAsString(certifyKey, false));
						
						// Generate Revoke Debit Key
						displayMessage("\nGenerate Key");
						revokeDebitKey = acos6.generateKey(GENERATE_KEY_SIZE.EIGHT_BYTE, (byte)0x87, complementedSerial);
						displayMessage("Get Response");
						textFieldGenerated3DesRevokeDebitKey.setText(Helper.byteAsString(revokeDebitKey, false));
						
					}
					// Locking the PIN field keeps the PIN Save Keys writes equal to the one just
					// verified with the SAM.
					btnSaveKeys.setEnabled(true);
					textFieldACOSCardPIN.setEditable(false);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}				
			}
		});
		
		btnSaveKeys.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The algorithm is the one the keys were generated with, not the radio button
				// chosen since: only 3DES fills the second-half fields.
				boolean isDes = true;
				// The PIN is re-read from the field, which Generate Keys has made read-only.
				byte[] acosKeyPIN = Helper.getBytes(textFieldACOSCardPIN.getText());
				byte[] data = null;
				// Any text in the 3DES card key field means the last generation ran in 3DES mode.
				if (!textFieldGenerated3DesCardKey.getText().isEmpty())
					isDes = false;
				
				try {
					
					// Submit Issuer Code
					displayMessage("\nSubmit Code - IC");
					// Submits the issuerCode field, not the generated issuer code; on the SAM tab
					// a local variable of the same name hides this field, so only this handler
					// uses it.
					acos3.submitCode(CODE_TYPE.IC, issuerCode);
					
					// Clear Card
					displayMessage("\nClear Card");
					// After clearing, the card session is closed and reopened before the
					// personalization steps; connect() is called without a reader index here.
					acos3.clearCard();
					
					// Disconnect
					displayMessage("\nReader is Disconnected Successfully!");
					piccControl.disconnect();
					
					// Reconnect again
					displayMessage("Reader is Reconnected Successfully!");
					piccControl.connect();
					
					// Select File
					displayMessage("\nSelect File");
					// The first byte of the 4-byte personalization record differs by mode: 0xFF
					// when 3DES keys were generated, 0xFD for DES; the other three bytes are
					// fixed.
					acos3.selectFile(INTERNAL_FILE.PERSONALIZATION_FILE);
					
					// Submit Issuer Code Admin Level
					displayMessage("\nSubmit Code - IC");
					acos3.submitCode(CODE_TYPE.IC, issuerCode);
					
					// Write Record
					displayMessage("\nWrite Record");
					data = new byte[] {0x00, 0x40, 0x00, 0x00};
					if (!isDes)
						data[0] = (byte)0xFF;
					else
						data[0] = (byte)0xFD;
					acos3.writeRecord((byte)0x00, (byte)0x00, data);
					
					// Disconnect
					displayMessage("\nReader is Disconnected Successfully!");
					// The session is restarted again after the personalization record is written
					// and before the security file is selected.
					piccControl.disconnect();
					
					// Reconnect again
					displayMessage("Reader is Reconnected Successfully!");
					piccControl.connect();
					
					// Select File
					displayMessage("\nSelect File");
					acos3.selectFile(INTERNAL_FILE.SECURITY_FILE);
					
					// Submit Issuer Code
					displayMessage("\nSubmit Code - IC");
					// The issuer code is submitted once more, since each reconnect precedes a new
					// submitCode in this sequence.
					acos3.submitCode(CODE_TYPE.IC, issuerCode);
					
					// Write Record
					displayMessage("\nWrite Record");
					// Security file records: 0 holds the generated issuer code, 1 the PIN, 2 the
					// card key, 3 the terminal key; in 3DES mode 0x0C and 0x0D hold their second
					// halves.
					acos3.writeRecord((byte)0x00, (byte)0x00, Helper.getBytes(textFieldGeneratedIssuerCode.getText(), " "));
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x01, (byte)0x00, acosKeyPIN);
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x02, (byte)0x00, Helper.getBytes(textFieldGeneratedCardKey.getText()));
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x03, (byte)0x00, Helper.getBytes(textFieldGeneratedTerminalKey.getText()));
					
					if (!isDes) {
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x0C, (byte)0x00, Helper.getBytes(textFieldGenerated3DesCardKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x0D, (byte)0x00, Helper.getBytes(textFieldGenerated3DesTerminalKey.getText()));
					}
					
					// Select File
					displayMessage("\nSelect File");
					// In DES mode records 0 to 3 get the debit, credit, certify and revoke debit
					// keys; in 3DES mode records 0 to 3 get the second-half keys and records 4 to
					// 7 the first-half keys.
					acos3.selectFile(INTERNAL_FILE.ACCOUNT_SECURITY_FILE);
					
					if (isDes) {
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x00, (byte)0x00, Helper.getBytes(textFieldGeneratedDebitKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x01, (byte)0x00, Helper.getBytes(textFieldGeneratedCreditKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x02, (byte)0x00, Helper.getBytes(textFieldGeneratedCertifyKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x03, (byte)0x00, Helper.getBytes(textFieldGeneratedRevokeDebitKey.getText()));
					}
					else {
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x00, (byte)0x00, Helper.getBytes(textFieldGenerated3DesDebitKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x01, (byte)0x00, Helper.getBytes(textFieldGenerated3DesCreditKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x02, (byte)0x00, Helper.getBytes(textFieldGenerated3DesCertifyKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x03, (byte)0x00, Helper.getBytes(textFieldGenerated3DesRevokeDebitKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x04, (byte)0x00, Helper.getBytes(textFieldGeneratedDebitKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x05, (byte)0x00, Helper.getBytes(textFieldGeneratedCreditKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x06, (byte)0x00, Helper.getBytes(textFieldGeneratedCertifyKey.getText()));
						
						// Write Record
						displayMessage("\nWrite Record");
						acos3.writeRecord((byte)0x07, (byte)0x00, Helper.getBytes(textFieldGeneratedRevokeDebitKey.getText()));
					}
					
					// Select File
					displayMessage("\nSelect File");
					// Account file records 0 to 7 each get 4 bytes; records 1 and 3 get 00 00 01
					// 00, record 4 gets 98 96 7F 00, and the rest are all zero.
					acos3.selectFile(INTERNAL_FILE.ACCOUNT_FILE);
					
					data = new byte[4];
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x00;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					// One 4-byte buffer is reused for every write, so each record's bytes must all
					// be set before its write.
					acos3.writeRecord((byte)0x00, (byte)0x00, data);
					
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x01;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x01, (byte)0x00, data);
					
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x00;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x02, (byte)0x00, data);
					
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x01;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x03, (byte)0x00, data);
					
					data[0] = (byte)0x98;
					data[1] = (byte)0x96;
					data[2] = (byte)0x7f;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x04, (byte)0x00, data);
					
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x00;
					data[3] = 0x00;
					
					// Write Record
					displayMessage("\nWrite Record");
					// Records 5, 6 and 7 all reuse the zeros set just above without resetting them
					// again.
					acos3.writeRecord((byte)0x05, (byte)0x00, data);
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x06, (byte)0x00, data);
					
					// Write Record
					displayMessage("\nWrite Record");
					acos3.writeRecord((byte)0x07, (byte)0x00, data);
					
				} catch (CardException ex) {
					// A failure at any step stops the sequence; records already written stay on
					// the card and nothing is undone.
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
	}	
	
	/**
	 * Returns the window to its start state: log cleared, only the two Initialize buttons enabled,
	 * reader lists emptied and both key panels disabled.
	 */
	void resetControls() {
		textArea.setText("");

		btnInitialize.setEnabled(true);
		btnConnect.setEnabled(false);
		buttonReset.setEnabled(false);
		comboBoxReader.removeAllItems();
		comboBoxReader.setEnabled(false);
		
		btnInitializeAcos.setEnabled(true);
		btnConnectAcos.setEnabled(false);
		comboBoxReaderAcos.removeAllItems();
		comboBoxReaderAcos.setEnabled(false);
		
		// Disabling a panel through setEnabled also empties every text field inside it, so entered
		// and generated keys are discarded here.
		setEnabled(panelGenerated, false);
		setEnabled(panelMaster, false);
		
		displayMessage("Program Ready");
	
	}
	
	/**
	 * Recursively enables or disables a component tree; the subtree of c is handled before
	 * returning.
	 */
	void setEnabled(Component c, boolean isEnabled) {
		c.setEnabled(isEnabled);
		// Fields are emptied only when disabling; enabling leaves their text untouched.
		if (!isEnabled && c instanceof JTextField)
			((JTextField)c).setText("");
		// Text fields are Swing containers too, so the recursion also visits them, usually with no
		// children; null entries are skipped.
		if(c instanceof Container) {
			Component[] cc = ((Container) c).getComponents();
			for(int i = 0; i < cc.length; i++) if(cc[i] != null){
				setEnabled(cc[i], isEnabled);
			}
		}
	}
	
	void displayMessage(String message) {
		// Each message ends with CR LF, so messages that begin with "\r\n" or "\n" leave a blank
		// line in the log before them.
		textArea.append(message + "\r\n");
	}
	
	void displayErrorMessage(String message) {
		// The dialog is modal with no parent, so the same text is appended to the log only after
		// the user closes it.
		JOptionPane.showMessageDialog(null, message, "Failed", JOptionPane.ERROR_MESSAGE);
		displayMessage(message);
	}

	@Override
	public void onSendCommand(TransmitApduEventArg arg) {
		// "<<" marks an outgoing command and ">>" an incoming reply, for either reader.
		displayMessage("<< " + arg.getAsString(true));		
	}

	@Override
	public void onReceiveCommand(TransmitApduEventArg arg) {
		displayMessage(">> " + arg.getAsString(true));
	}
	
	/**
	 * Static so that it has no access to instance state; it reports through a dialog over the
	 * field's window and returns false, returning true only for an exact length match.
	 */
	public static boolean checkLength(JTextField textField, int length, String description) {
		// Length counts characters, not bytes: a 30-character key checked against 32 shows
		// "Invalid input length. Length must be 32", and an empty field asks for input instead.
		if (textField.getText().length() != length) {
			if (textField.getText().length() == 0)
				JOptionPane.showMessageDialog(textField.getTopLevelAncestor(), "Please key-in numeric value for " + description);								
			else
				JOptionPane.showMessageDialog(textField.getTopLevelAncestor(), "Invalid input length. Length must be " + length);
			textField.requestFocus();
			return false;
		}
		else 
			return true;		
	}
}
