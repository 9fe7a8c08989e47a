/*
 * An activity on the Normal base with no code of its own.
 */
package com.selmerio.videoshow;

public class SettingNetwork extends ExtendActivitys.Normal 
{
}
