// Stand-in for the ribbon menu library's click callback (com.darvds.ribbonmenu), which no registry serves.
package com.darvds.ribbonmenu;

public interface iRibbonMenuCallback {
	void RibbonMenuItemClick(int itemId);
}
