/*
 * Keeps one lazily created Global for the process, so screens can share the same Building object
 * through getInstance().
 */
package com.valnorix.wisehome.global;

import com.valnorix.wisehome.model.Building;

//使用单例传递对象
public class Global {
	    private static Global sharedObject;
	    public Building building = new Building();
	    
	    public static Global getInstance() {
	        if (sharedObject == null) {
	            sharedObject = new Global();
	        }
	        return sharedObject;
	    }

	    private Global() {
	    }
	}
