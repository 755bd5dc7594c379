/*
 * Enumerates actions, each tied to a fixed dotted key string. The key is given once in the
 * constructor and read back through getName.
 */
package com.lantetia.apps.enums;

public  enum  ActionsEnum {

   ADD("com.lantetia.apps.core.action.add"), CONVERT("com.lantetia.apps.core.action.convert"),
   CLONE("com.lantetia.apps.core.action.clone"), CARRY_FORWARD("com.lantetia.apps.core.action.carry.forward"), 
   UPDATE("com.lantetia.apps.core.action.update"), DELETE("com.lantetia.apps.core.action.delete"),
   PUNCH_IN("com.lantetia.apps.core.action.punch.in"),MOVE("com.lantetia.apps.core.action.move"),
   REOPEN("com.lantetia.apps.core.action.reopen"),ADD_ALIGNMENT("com.lantetia.apps.core.action.add.alignment"),
   DELETE_ALIGNMENT("com.lantetia.apps.core.action.delete.alignment"),
   ABANDON("com.lantetia.apps.core.action.abandon"),
    CLOSE("com.lantetia.apps.core.action.close"),ADD_GRADE("com.lantetia.apps.core.action.add.grade");;

    /**
     * Holds the dotted key. getName returns this value, which differs from the built-in name():
     * for ADD, name() gives "ADD" and getName() gives the dotted key string.
     */
    private String name;
    ActionsEnum(String name)
    {
        this.name=name;
    }
    public String getName()
    {
        return name;
    }
}
