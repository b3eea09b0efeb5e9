package br.com.galvidor.commons.net;

import br.com.galvidor.commons.util.Validate;

import java.util.HashMap;
import java.util.Map;

public enum Protocol {
	
	HTTP 	("http"		,80),
	HTTPS 	("https"	,443);
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	private static final String	TWO_POINTS_AND_SLASHES = "://";
	private static final int	UNDEFINIED = -1;

	private final String 	name;
	private final String 	nameTwoPointsAndSlashes;
	private final int 		port;
	
	// ------------------------------------------------------------------------------------------------------------------------------------

	private static final Map<String, Integer> PORTS = new HashMap<String, Integer>();
	
	// ------------------------------------------------------------------------------------------------------------------------------------

	static {
		PORTS.put(HTTP.toString(), HTTP.port);
		PORTS.put(HTTPS.toString(), HTTPS.port);
	}


	// ------------------------------------------------------------------------------------------------------------------------------------
	
	private Protocol(final String name, final int port){
		this.name = name;
		this.port = port;
		this.nameTwoPointsAndSlashes = name + TWO_POINTS_AND_SLASHES;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static Protocol of(final String protocol) {
		Validate.notEmpty(protocol, "protocol cannot be empty");
		
		// "HTTPS" matches the HTTPS constant through equalsIgnoreCase, while "ftp" matches nothing
		// and reaches the exception.
		for (final Protocol p : Protocol.values()) {
			if (p.name.equalsIgnoreCase(protocol)){
				return p;
			}
		}
		
		throw new IllegalArgumentException("usupported protocol " + protocol);
	}
	// ------------------------------------------------------------------------------------------------------------------------------------

	public static int portOf(final String protocol) {
		Validate.notEmpty(protocol, "protocol cannot be empty");
		
		// Unlike of, this lookup is case-sensitive: "http" gives 80 but "HTTP" gives -1. A missing
		// or non-positive entry also yields -1.
		final Integer protocolPort = PORTS.get(protocol);
		return (protocolPort != null && protocolPort > 0) ? protocolPort : UNDEFINIED;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return name;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------

	public int port() {
		return port;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	String nameTwoPointsAndSlashes() {
		return nameTwoPointsAndSlashes;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
}
