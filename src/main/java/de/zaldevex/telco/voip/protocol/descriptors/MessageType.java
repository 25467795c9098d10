/*
 * Value object pairing a positive message type with a non-negative subtype, compared and hashed on
 * both numbers.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

public class MessageType {
	
	
	// type of message
	private int type;
	private int subType;
	
	
	public MessageType(final int type, final int subType) {
		// Zero is rejected for type but allowed for subtype, where 0 marks no specific subtype as
		// isAllSubtypes reports.
		if(type <=0 ){ 
			throw new IllegalArgumentException("invalid type");
		}
				
		if(subType < 0) {
			throw new IllegalArgumentException("invalid subtype");
		}
		
		this.type = type;
		this.subType = subType;	
	}
	
	
	public int getSubType() {
		return subType;
	}

	
	public int getType() {
		
		return type;		
	}
	
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example type 2, subtype 3 hashes to 31 * (31 * 1 + 3) + 2 = 1056.
		result = prime * result + subType;
		result = prime * result + type;
		return result;
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		final MessageType other = (MessageType) obj;
		if (subType != other.subType) {
			return false;
		}
		
		if (type != other.type) {
			return false;
		}
		
		return true;
	}


	/**
	 * Returns true if this type has no specific subtype
	 * @return true if this type has no specific subtype
	 */
	public boolean isAllSubtypes() {
		return subType == 0;
	}
	
	
	@SuppressWarnings("boxing")
	@Override
	public String toString() {
		// Formats as type.subtype, e.g. 2.3.
		return type + "." + subType;
	}


}
