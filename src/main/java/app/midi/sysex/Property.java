package app.midi.sysex;

/**
 * Property in first 'other data' item.
 */
public final class Property {

	//--- Constants ---
	
	/**
	 * Command property name.
	 */
	private static final String COMMAND_PROPERTY = "$Command";
	
	/**
	 * Command response property name.
	 */
	private static final String RESPONSE_PROPERTY = "$Acknowledgement";
	
	/**
	 * Application name property.
	 */
	private static final String APPLICATION_NAME = "$ApplicationName";
	
	/**
	 * Reserve instrument command property.
	 */
	private static final Property reserveInstrument
	= new Property(COMMAND_PROPERTY, "ReserveInstrument");
	
	/**
	 * Release instrument command property.
	 */
	private static final Property releaseInstrument
	= new Property(COMMAND_PROPERTY, "ReleaseInstrument");
	
	/**
	 * Instrument reservation response property.
	 */
	private static final Property instrumentReservationResponse =
	new Property(RESPONSE_PROPERTY, "InstrumentReservation");
	
	/**
	 * Reset instrument command property.
	 */
	public static final Property resetInstrument =
	new Property(COMMAND_PROPERTY, "ResetInstrument");
	
	/**
	 * All notes off command property.
	 */
	public static final Property allNotesOff =
	new Property(COMMAND_PROPERTY, "AllNotesOff");
	
	/**
	 * Status request command property.
	 */
	private static final Property statusRequest =
	new Property(COMMAND_PROPERTY, "StatusRequest");
	
	/**
	 * Ready status command property.
	 */
	private static final Property statusReady =
	new Property(COMMAND_PROPERTY, "Status:Ready");
	
	/**
	 * Paused status command property.
	 */
	private static final Property statusPaused =
	new Property(COMMAND_PROPERTY, "Status:Paused");
	
	/**
	 * Loading status command property.
	 */
	private static final Property statusLoading =
	new Property(COMMAND_PROPERTY, "Status:Loading");
	
	/**
	 * Error status command property.
	 */
	private static final Property statusError =
	new Property(COMMAND_PROPERTY, "Status:Error");
	
	/**
	 * Closing command property.
	 */
	public static final Property closing =
	new Property(COMMAND_PROPERTY, "Closing");
	
	/**
	 * Continuous MIDI data command property.
	 */
	private static final Property continuousMidiData =
		new Property(COMMAND_PROPERTY, "ContinuousMidiData");
	
	/**
	 * Empty MIDI queue command property.
	 */
	private static final Property emptyMidiQueue =
		new Property(COMMAND_PROPERTY, "EmptyMidiQueue");
	
	/**
	 * MIDI queue event count request command property.
	 */
	private static final Property midiQueueEventCountRequest =
		new Property(COMMAND_PROPERTY, "MidiQueueEventCountRequest");
	
	/**
	 * Application name request property.
	 */
	public static final Property applicationNameRequest =
		new Property(COMMAND_PROPERTY, "ApplicationNameRequest");
	
	/**
	 * Keyboard enability request property.
	 */
	public static final Property keyboardEnabilityRequest =
		new Property(COMMAND_PROPERTY, "KeyboardEnabilityRequest");
	
	/**
	 * Keyboard enability changes.
	 */
	public static final Property keyboardEnabilityChangesRequest =
		new Property(COMMAND_PROPERTY, "KeyboardEnabilityChangesRequest");

	/**
	 * Actual voice statistics request property.
	 */
	private static final Property actualVoiceStatisticsRequest =
		new Property(COMMAND_PROPERTY, "ActualVoiceStatisticsRequest");

	/**
	 * Maximum voice statistics request property.
	 */
	public static final Property maxVoiceStatisticsRequest =
		new Property(COMMAND_PROPERTY, "MaxVoiceStatisticsRequest");

	//--- Data members ---
	
	/**
	 * Property name.
	 */
	public final String name;
	
	/**
	 * Property value.
	 */
	public final String value;

	//--- Init ---
	
	/**
	 * Initializes property.
	 * @param name the name.
	 * @param value the value.
	 * @throws NullPointerException if name or value is null.
	 */
	Property(String name, String value) {
		// Both parts must be non-null; equals and hashCode depend on it.
		if (name == null) throw new NullPointerException("Property name cannot be null");
		if (value == null) throw new NullPointerException("Property value cannot be null");
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Returns application name property with specified name.
	 */
	public static Property applicationName(String name) {
		// The given name becomes the value under the application name property; a null name throws
		// NullPointerException.
		return new Property(APPLICATION_NAME, name);
	}

	//--- Implementation ---
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object other) {
		// Non-Property objects and null are never equal.
		if (!(other instanceof Property)) return false;
		Property p = (Property) other;
		// Equality needs both name and value to match. A parsed property therefore equals a
		// constant with the same strings, and commands that share one name differ only by value.
		if (this.name.equals(p.name) && this.value.equals(p.value)) return true;
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// Builds 47 * (47 * 7 + name hash) + value hash, using both fields as equals does. The
		// constructor rejects null, so the 0 branches never apply.
		int hash = 7;
		hash = 47 * hash + (name != null ? name.hashCode() : 0);
		hash = 47 * hash + (value != null ? value.hashCode() : 0);
		return hash;
	}
}
