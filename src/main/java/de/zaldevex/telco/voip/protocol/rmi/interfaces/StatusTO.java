/*
 * Holds one presence status as a serializable transfer object: its id, name, icon, default marker,
 * sort position and a bit field of capability flags. Each boolean accessor pair reads or toggles a
 * single bit of flags and leaves the other bits alone. compareTo sorts statuses by orderIndex.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class StatusTO implements Serializable, Comparable<StatusTO>
{
	private static final long serialVersionUID = 5780321491526961375L;

	private int statusId;
	private String name;
	private int iconId;
	private boolean isDefault;
	private int orderIndex;
	/**
	 * Bit 0x01 is PTT, 0x02 is positioning, 0x04 is PC client and 0x08 is mobile client, so 0x05
	 * means PTT active plus PC client status.
	 */
	private int flags;

	public final static int NEW_STATUS_ID = -1;

	/**
	 * statusId and orderIndex start at 0 and name at null, so statusId does not start as
	 * NEW_STATUS_ID.
	 */
	public StatusTO()
	{
		super();
		this.iconId = 0;
		this.isDefault = false;
		this.flags = 0x00;
	}

	public int getIconId()
	{
		return this.iconId;
	}

	public void setIconId(int iconId)
	{
		this.iconId = iconId;
	}

	public boolean isDefault()
	{
		return this.isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getOrderIndex()
	{
		return this.orderIndex;
	}

	public void setOrderIndex(int orderIndex)
	{
		this.orderIndex = orderIndex;
	}

	public boolean isPositioningActive()
	{
		return (this.flags & 0x02) != 0;
	}

	public void setPositioningActive(boolean active)
	{
		if (active)
		{
			this.flags |= 0x02;
		}
		else
		{
			// Clearing ANDs with the complement, so only bit 0x02 drops: flags 0x0B becomes 0x09.
			this.flags &= ~0x02;
		}
	}

	public boolean isPttActive()
	{
		return (this.flags & 0x01) != 0;
	}

	public void setPttActive(boolean active)
	{
		if (active)
		{
			this.flags |= 0x01;
		}
		else
		{
			this.flags &= ~0x01;
		}
	}

	public boolean isPCClientStatus()
	{
		return (this.flags & 0x04) != 0;
	}

	public void setPCClientStatus(boolean active)
	{
		if (active)
		{
			this.flags |= 0x04;
		}
		else
		{
			this.flags &= ~0x04;
		}
	}

	public boolean isMobileClientStatus()
	{
		return (this.flags & 0x08) != 0;
	}

	public void setMobileClientStatus(boolean active)
	{
		if (active)
		{
			this.flags |= 0x08;
		}
		else
		{
			this.flags &= ~0x08;
		}
	}

	public int getStatusId()
	{
		return this.statusId;
	}

	public void setStatusId(int statusId)
	{
		this.statusId = statusId;
	}

	public int getFlags()
	{
		return this.flags;
	}

	@Override
	public int compareTo(StatusTO o)
	{
		// Sorts ascending by orderIndex only; two statuses with equal indexes compare as 0
		// whatever their statusId, so a sorted set keeps just one of them.
		if(this.orderIndex < o.orderIndex)
			return -1;
		
		if (this.orderIndex == o.orderIndex)
			return 0;
		
		return 1;
	}

	public boolean isObsolete()
	{
		// Obsolete when neither client bit 0x04 nor 0x08 is set, so flags 0x03 is obsolete and
		// 0x08 is not.
		return !(this.isPCClientStatus() || this.isMobileClientStatus());
	}

}
