/*
 * Empty class with no fields or methods; its instances carry only their type.
 */
package com.evvonia.ijugou.entity;

public class ChannelItem {

}
