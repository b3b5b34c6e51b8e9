/*
 * Runs an SMS-triggered alarm. Each incoming message is received on its own thread, queued, and
 * shown on an alarm screen with sound, vibration and backlight until the user answers or the alarm
 * times out. notifyIncomingMessage starts a MessageReceiver, which appends the text to messages
 * and calls notifyNewMessage. That method moves the head of the queue into currentMessage only
 * when no message is current, then starts playAlarm. playerUpdate schedules repeats from the end
 * of each play, and an answer starts a MessageSender that replies, clears currentMessage and calls
 * notifyNewMessage for the next message. Where both locks are taken, synchCurrMsg is locked before
 * messages.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class GroupAlarm extends MIDlet
implements ItemCommandListener, CommandListener, MessageListener, PlayerListener
{
	// SMSC-Vorwahlen je Netz: D1, D2, E-Plus, O2
	
	static final String[] d1Gateways = 
		{ "151", "160", "170", "171", "175" };

	/**
	 * Each gateway list holds three-digit prefixes that getAnswerNumberBySMSC compares against the
	 * SMSC number once its country or trunk prefix is removed; a match picks the reply number for
	 * that list.
	 */
	static final String[] d2Gateways = 
		{ "172", "173", "174", "152", "162" };

	static final String[] epGateways = 
		{ "177", "178", "163" };

	static final String[] o2Gateways = 
		{ "179", "176" };

	/**
	 * Default reply number, returned when the SMSC prefix matches none of the lists that are
	 * checked.
	 */
	static final String d1Number = "+4915550000001";
	
	static final String d2Number = "+4915550000002";
	
	static final String epNumber = "+4915550000003";

	static final String o2Number = "+4915550000004";
	
	Display display;

	Player player;
	
	/**
	 * Set in startApp when push connections have pending input; when true, an empty queue ends the
	 * application instead of returning to the main screen.
	 */
	boolean bInvokedBySMS;
	/**
	 * Toggled by each playAlarm call, so vibration and backlight fire only on every other play;
	 * stopAlarm resets it so the next alarm starts with vibration.
	 */
	boolean bPlayerSecond = false;
	/**
	 * Read by the delayed replay thread in playerUpdate after its sleep; stopAlarm clears it so a
	 * pending replay does not restart the sound.
	 */
	boolean bPlayAlarm = false;
	
	Form mainScreen = 	new Form("RETTAlarm"),
	messageScreen = new Form("RETTAlarm");

	StringItem	alarmItem = new StringItem(null, "Alarm!", Item.PLAIN);	

	Command testCommand = new Command("Test", Command.OK, 1),
	stopCommand = new Command("Stopp", Command.OK, 1),
	
	posCommand	= new Command("JA", Command.OK, 1),
	negCommand	= new Command("Nein", Command.OK, 2),
	ignCommand = new Command("Ignorieren", Command.EXIT, 3),
	
	extCommand = new Command("Beenden", Command.EXIT, 3); 

	StringItem 	posAnswer = new StringItem(null, "Alarm bestätigen", Item.BUTTON),
	negAnswer = new StringItem(null, "Alarm ablehnen", Item.BUTTON); 
	
	//SMS-Daten 
	
	MessageConnection smsConnection;
	

	/**
	 * Every connection opened in startApp, so destroyApp can detach and close each one.
	 */
	Vector listeners = new Vector();
	/**
	 * FIFO queue of received TextMessages, guarded by synchronizing on the Vector itself.
	 */
	Vector messages = new Vector();
	
	/**
	 * The message on the alarm screen; null means none is shown and lets notifyNewMessage take the
	 * next one. Guarded by synchCurrMsg.
	 */
	TextMessage currentMessage = null;
	Object synchCurrMsg = new Object();
	
	/**
	 * Counts completed rounds of plays; playerUpdate gives up after the sixteenth round.
	 */
	int alarmIntervallCounter = 0;
	/**
	 * Counts plays ended in the current round; -1 marks the end of a round and selects the long
	 * pause before the next one.
	 */
	int alarmBeepCount = 0;
	
	public GroupAlarm() {
		
		super();
		
	}

	public void startApp() {
		
		// A resume after pauseApp finds everything set up already.
		if( null != display )
			return;
		
		// Hauptbildschirm
		try{
			
			display = Display.getDisplay(this);
			
			mainScreen.addCommand(testCommand);
			mainScreen.addCommand(extCommand);
			mainScreen.setCommandListener(this);
			
			try{
				
				ImageItem alarmImage = new ImageItem("", Image.createImage( "/groupalarm.gif"),
					Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND,"GroupAlarm");
				mainScreen.append(alarmImage);
				
			}catch(IOException ioe){
				
				// Keinen Fehler melden
				
			}
			
			mainScreen.append("Version: " + getAppProperty("MIDlet-Version"));
			
			display.setCurrent(mainScreen);

			//Alarmanzeige
			messageScreen.addCommand( ignCommand );
			messageScreen.setCommandListener(this);

			// Default commands on the BUTTON items make selecting a button call
			// commandAction(Command, Item) with posCommand or negCommand.
			posAnswer.setDefaultCommand( posCommand );
			negAnswer.setDefaultCommand( negCommand );
			posAnswer.setItemCommandListener(this);
			negAnswer.setItemCommandListener(this);

			posAnswer.setLayout(Item.LAYOUT_CENTER );
			negAnswer.setLayout(Item.LAYOUT_CENTER );

			try{
				
				ImageItem alarmImage = new ImageItem("", Image.createImage( "/groupalarm.gif" ),
					Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND, "GroupAlarm");
				messageScreen.append( alarmImage );
				
			}catch(IOException ioe){
				
				alertUser("Can't load image!", ioe);
				
			}

			alarmItem.setLayout( ImageItem.LAYOUT_CENTER 
				| ImageItem.LAYOUT_NEWLINE_BEFORE
				| ImageItem.LAYOUT_NEWLINE_AFTER );
			messageScreen.append( alarmItem );
			
			messageScreen.append( posAnswer );
			messageScreen.append( new Spacer( 5,5 ) );
			messageScreen.append( negAnswer );

			// Alarmton aus WAV-Datei
			try{
				
				// A failure in createPlayer leaves player null, and a MediaException from realize
				// resets it to null, so in either case the tone-sequence fallback below is used.
				InputStream is = this.getClass().getResourceAsStream("/alarm.wav");
				player = Manager.createPlayer( is, "audio/x-wav" );
				player.realize();
				player.addPlayerListener(this);
				
			}catch( IOException ie ){

			}catch( IllegalArgumentException iae ){

			}catch( MediaException me ){
				
				player = null;
				
			}

			if( null == player ){

				//Daten für Tongenerator
				final byte tempo = 60;
				final byte d = 8;

				final byte C4 = ToneControl.C4;
				// ToneControl notes are semitone numbers, so C4 + 2 is D4 and C4 + 9 is A4.
				final byte D4 = C4 + 2;

				final byte A4 = C4 + 9;
				
				// Defines block 0: five alternating A4/D4 notes of duration 8, a silence of
				// duration 127, and five more notes. It then plays block 0 once, which ends as one
				// END_OF_MEDIA event.
				byte mySequence[] = new byte[]
				      { 
					ToneControl.VERSION, 1, 
					ToneControl.TEMPO, tempo, 
					ToneControl.BLOCK_START, 0, 
					
					A4, d, D4, d, A4, d, D4, d, A4, d,
					ToneControl.SILENCE, 127,
							
							A4, d, D4, d, A4, d, D4, d, A4, d, 
							
							ToneControl.BLOCK_END, 0,
							ToneControl.PLAY_BLOCK, 0,
				}; 

				try{

					player = Manager.createPlayer("device://tone");
					player.realize();
					player.addPlayerListener( this );

					ToneControl c = (ToneControl)player.getControl("ToneControl"); 
					c.setSequence(mySequence); 

				}catch( MediaException me ){

					alertUser("Media Fehler", me);

				}
			}

			VolumeControl v = (VolumeControl)player.getControl("VolumeControl");
			// 100 is the top of VolumeControl's 0 to 100 range.
			v.setLevel(100);


		}catch(Exception e){
			
			alertUser("Initialisierung der Anwendung fehlgeschlagen!", e);
			
		}
		
		// With true, only connections that have pending input are listed, which means the app was
		// launched by an incoming SMS. Otherwise every registered connection is opened so messages
		// arrive while the app runs.
		String connections[] = PushRegistry.listConnections(true);

		if (0 != connections.length) {

			bInvokedBySMS = true;

			// Öffne die SMS-Connections
			for (int i = connections.length - 1; i >= 0; i--) {
				
				try {
					MessageConnection mc = 
						(MessageConnection)Connector.open(connections[i]);
					mc.setMessageListener( this );
					listeners.addElement( mc );
					
					// The loop runs backwards, so smsConnection ends up as the first listed
					// connection; MessageReceiver later replaces it with the connection that
					// delivered the message.
					smsConnection = mc;
					
				} 
				catch (Exception exp) {
				        alertUser("Fehler beim Empfang einer SMS", exp);

				}
			}
		}
		else {

			bInvokedBySMS = false;

			connections = PushRegistry.listConnections(false);

			// Öffne die SMS-Connections
			for (int i = connections.length - 1; i >= 0; i--) {

				try {
					MessageConnection mc = 
						(MessageConnection)Connector.open(connections[i]);
					mc.setMessageListener( this );
					listeners.addElement( mc );

					smsConnection = mc;

				} 
				catch (Exception exp) {

					alertUser("SMS-Empfang ist nicht möglich!", exp);
				}
			}
		}    	
	}
	
	public void pauseApp() {
		notifyPaused();
	}
	
	/**
	 * After the alert is dismissed the alarm screen is shown while a message is current, else the
	 * main screen. A null exception leaves the detail text empty.
	 */
	private void alertUser( String text, Exception e ){
		
		Alert alert = new Alert("FEHLER!", 
			text + "\n\n" +  (null != e ? e.getMessage() : "")
			, null, AlertType.ERROR );
		alert.setTimeout( Alert.FOREVER );
		display.setCurrent( alert, null != currentMessage ? messageScreen : mainScreen );
		
	}
	
	/**
	 * Clears each listener before closing it, so no notifyIncomingMessage arrives during shutdown.
	 * Close failures are swallowed because the application is exiting anyway.
	 */
	public void destroyApp(boolean unconditional) {
		
		// Schließe alle Verbindungen
		if (listeners != null) {
			
			while (!listeners.isEmpty()) {
				
				MessageConnection mc = 
					(MessageConnection)listeners.firstElement();

				if (mc != null) {

					try {

						mc.setMessageListener(null);
						mc.close();

					} 
					catch (Exception exp) {

					}
				}

				listeners.removeElementAt(0);
			}
		}
		
		try {
			smsConnection.close();
		} 
		catch (Exception exp) {
			
		}
		
		if( null != player )
			player.close();
		
		notifyDestroyed();
	}
	
	public void commandAction(Command c, Displayable d) {
		
		// EXIT (ignCommand or extCommand) drops the current message without a reply, then shows
		// the next queued message or quits.
		if (c.getCommandType() == Command.EXIT){
			
			synchronized (synchCurrMsg) {
				currentMessage = null;
			
				synchronized (messages) {
					if (messages.size() > 0)
						notifyNewMessage();
					else
						destroyApp(true);
				}	
			}
			
		}else if( c.getCommandType() != Command.OK ){
				
				try {

					synchronized (synchCurrMsg) {

						if (null != currentMessage) {

							if (c == posCommand)
								new MessageSender(this, currentMessage, "JA").start();
							else
								if (c == negCommand)
									new MessageSender(this, currentMessage,
											"NEIN").start();
								else
									return;

						}
					}
				} catch (Exception exp) {

					alertUser("Fehler beim Senden der Antwort", exp);

				}
		
		}else if( c == testCommand ){
	
				// Resets both counters so a test behaves like a fresh alarm with full rounds of
				// plays.
				alarmIntervallCounter = 0;
				alarmBeepCount = 0;
				
				playAlarm();
				
				// Swapping Test for Stopp lets one soft key start and end the test alarm.
				mainScreen.removeCommand(c);
				mainScreen.addCommand( stopCommand );
				
		}else if( c == stopCommand ){
	
				stopAlarm();
				
				mainScreen.removeCommand(c);				
				mainScreen.addCommand( testCommand );
	
		}
	}
	
	public void commandAction(Command c, Item i) {

		// Sound stops before any choice is handled, so answering or ignoring always silences the
		// alarm.
		stopAlarm();
		
		if (c.getCommandType() == Command.EXIT){
			
			synchronized (synchCurrMsg) {
				currentMessage = null;
			
				synchronized (messages) {
					if (messages.size() > 0)
						notifyNewMessage();
					else
						destroyApp(true);
				}	
			}
			
		}else if( c.getCommandType() == Command.OK ){
				
				try {

					synchronized (synchCurrMsg) {

						if (null != currentMessage) {

							// The reply goes out on its own thread because sending blocks;
							// currentMessage stays set until that MessageSender clears it.
							if (c == posCommand)
								new MessageSender(this, currentMessage, "JA").start();
							else
								if (c == negCommand)
									new MessageSender(this, currentMessage,
											"NEIN").start();
								else
									return;

						}else
							return;
					}
				} catch (Exception exp) {

					alertUser("Fehler beim Senden der Antwort", exp);

				}
			}
	}
	
	private void playAlarm(){
		
		bPlayAlarm = true;
		
		// Backlight flashes for 2.5 s and vibration runs for 1.5 s, on alternate calls only.
		if( !bPlayerSecond ){
			
			display.flashBacklight( 2500 );
			display.vibrate( 1500 );
			
		}

		
		if( null != player ){
			
			try {
				
				player.stop();
				
			}
			catch( MediaException me ){
				
				alertUser("Media Fehler", me);
				
			}
			
			try {

				player.start();

			} catch( MediaException me ){

				alertUser("Media Fehler", me);

			}
			
		}
		
		bPlayerSecond = !bPlayerSecond;
		
	}
	
	private void stopAlarm(){
		
		bPlayAlarm = false;
		
		if( null != player ){

			try {

				player.stop();

			}
			catch( MediaException me ){

				alertUser("Media Fehler", me);

			}
		}
		
		// A duration of 0 ends any ongoing flash or vibration.
		display.flashBacklight( 0 );
		display.vibrate( 0 );
		bPlayerSecond = false;

	}
	 
	public void playerUpdate(final Player player, String event, Object eventData) {

		if(PlayerListener.END_OF_MEDIA.equals(event)){

			// With both counters at 0, the 25th end makes the count 25, which exceeds 24. That
			// sets the count to -1 and the round counter to 1, and triggers a 60 s pause. After 16
			// such rounds the counter is 16, which exceeds 15, so the message is dropped and the
			// queue advances.
			alarmBeepCount++;

			if( alarmBeepCount > 24 ){

				alarmBeepCount = -1;
				alarmIntervallCounter++;

			}

			if( alarmIntervallCounter > 15 ){

				synchronized (synchCurrMsg) {
					currentMessage = null;
				}

				stopAlarm();
				notifyNewMessage();

			}

			// Each end of media starts a thread that sleeps for 500 ms, or 60 s after a round, and
			// replays only if bPlayAlarm is still true, so stopping during the pause cancels the
			// replay.
			new Thread( new Runnable(){

				public void run() {

					try {

						Thread.sleep( alarmBeepCount == -1 ? 60000 : 500 );

						if( alarmBeepCount == -1 )
							alarmBeepCount = 0;

						if( bPlayAlarm )
							playAlarm();	

					} 
					catch (InterruptedException ie) {

						alertUser("Interupt Fehler", ie);					
					}					
				}
			}).start();
		}
	}
	
	public void notifyIncomingMessage(MessageConnection conn) {
		
		// receive() blocks, so reading is done on a new thread rather than in the messaging
		// callback.
		new MessageReceiver( this, conn).start();

	}
	
	/**
	 * Does nothing while a message is current, so later messages wait in the queue. An empty queue
	 * quits when the app was launched by push, otherwise it shows the main screen.
	 */
	protected void notifyNewMessage() {
		
		synchronized (synchCurrMsg) {
			
			if (null == currentMessage) {
				
				synchronized(messages) {
					
					if (messages.size() == 0)
					{
						if (bInvokedBySMS)
							destroyApp(true);
						else
							display.setCurrent( mainScreen );
						
						return;
					}
					
					// Nächste Nachricht aus der Queue holen
					currentMessage = (TextMessage)messages.firstElement();
					messages.removeElementAt(0);
				}
				
				alarmItem.setText( currentMessage.getPayloadText() );
				display.setCurrent( messageScreen );
				display.setCurrentItem( alarmItem );				
				// Counters restart so every new message gets a full alarm cycle.
				alarmIntervallCounter = 0;
				alarmBeepCount = 0;

				playAlarm();
				
			} // if null == currentMessage
		}
	}
	
	/**
	 * Strips "+49" or a leading "0" and keeps three digits. "+49172…" gives "172", which is in
	 * d2Gateways, so d2Number is returned; "0179…" gives "179", so o2Number is returned. A null or
	 * too-short SMSC throws, which MessageSender reports as a send error.
	 */
	protected String getAnswerNumberBySMSC( String smsc ){
		
		String answerNumber = d1Number;
	
		if( smsc.startsWith("+49") )
			smsc = smsc.substring(3);
		else
			if( smsc.startsWith("0") )
				smsc = smsc.substring(1);
		
		smsc = smsc.substring( 0, 3 );
		
		if( isSMSCOneOf( smsc, d2Gateways ) )
			answerNumber = d2Number;
		else
			if( isSMSCOneOf( smsc, epGateways ) )
				answerNumber = epNumber;
			else
				if( isSMSCOneOf( smsc, o2Gateways ) )
					answerNumber = o2Number;
		
		return answerNumber;
	}

	private boolean isSMSCOneOf( String smscPart, String[] smscList ){
		
		for( int i = 0; i < smscList.length; i++ )
			if( smscPart.equals( smscList[i] ) )
				return true;
		
		return false;
	}
	
	static class MessageSender extends Thread {
		
		private final GroupAlarm groupAlarm;

		String answer;
		TextMessage oMsg;
		
		public MessageSender(GroupAlarm alarm, TextMessage oMsg, String answer) {
			
			groupAlarm = alarm;
			this.oMsg = oMsg;
			this.answer = answer;
		}
		
		public void run() {
			
			try {
			
				// The SMSC is read from the system property wireless.messaging.sms.smsc and
				// chooses the reply number; the reply goes out on smsConnection.
				TextMessage newMsg = (TextMessage)groupAlarm.smsConnection.
					newMessage("text");
				
				newMsg.setAddress("sms://" + 
					groupAlarm.getAnswerNumberBySMSC( System.getProperty("wireless.messaging.sms.smsc" ) ) );
				
				newMsg.setPayloadText(answer);
				
				groupAlarm.smsConnection.send(newMsg);
				
				synchronized (groupAlarm.synchCurrMsg) {
				
					// Clears currentMessage only if it is still the message answered, so a message
					// that has since replaced it stays on screen.
					if (groupAlarm.currentMessage == oMsg)
						groupAlarm.currentMessage = null;
				}
				
				// Advances to the next queued message, or leaves or quits when the queue is empty.
				groupAlarm.notifyNewMessage();
				
			} 
			catch (Exception exp) {

				groupAlarm.alertUser("Fehler beim Senden der Antwort", exp);

			}
		}		
	}
	
	static class MessageReceiver extends Thread {
		
		private final GroupAlarm groupAlarm;

		MessageConnection mc;
		
		public MessageReceiver( GroupAlarm alarm, MessageConnection mc ) {
			
			groupAlarm = alarm;
			this.mc = mc;
		}

		public void run() {
			
			try {

				TextMessage aMess = null;
				
				Message incomingMessage = mc.receive();
				
				if (incomingMessage instanceof TextMessage)
					aMess = (TextMessage) incomingMessage;
				else
					if (incomingMessage instanceof BinaryMessage) {
						// Binary payloads are turned into a TextMessage using the platform's
						// default encoding, keeping the sender address.
						byte[] data = 
							((BinaryMessage) incomingMessage).getPayloadData();
						
						aMess = (TextMessage) mc.newMessage("text");
						aMess.setAddress( incomingMessage.getAddress() );
						
						aMess.setPayloadText(new String(data));
						
					}
				
				if (null != aMess) {
					
					synchronized (groupAlarm.messages) {
						groupAlarm.messages.addElement(aMess);
						
						// Set under the queue lock so replies go out on the connection that
						// delivered the latest message.
						groupAlarm.smsConnection = mc;
					}
					
					groupAlarm.notifyNewMessage();
					
				} 
				else
				{
					// Fehler beim Lesen der Nachricht
					groupAlarm.alertUser("Fehler beim Lesen einer Eingangs-SMS.", null);
				}
				
			} 
			catch (Exception exp) {
				
				// Fehler beim Lesen der Nachricht
				groupAlarm.alertUser("Fehler beim Lesen einer Eingangs-SMS.", exp);

			}
		}	
	}
}
