package com.syvofen.utils;

/*******************************************************************************
 *  EnumInterface,  This interface defines methods which any enumeration would
 *                  implement order to conform to the application wide enumeration
 *                  rules.
 *
 ******************************************************************************/
public  interface EnumInterface
{    
    /***************************************************************************** 
     * doGetStringName
     *  
     *  This method returns the name of the Enum value as a String.  The
     *  enumeration must define/override this method for it to work. 
     *  
     *  exa: enum Flavor { Chocolate, Vanilla, Strawberry } will return "Chocolate" 
     *  when 'doGetStringName()' is called for the Enum instance Flavor.Chocolate. 
     ******************************************************************************/
    public String   doGetStringName();
    
    /*****************************************************************************
     * doGetIndexFromStringName
     * 
     * This method returns the index of the Enum value given its name as a String. 
     * The enumeration must define/override this method for it to work. 
     * 
     * exa: enum Flavor { Chocolate, Vanilla, Strawberry } will return '2' given 
     * the string 'Strawberry'. 
     *****************************************************************************/
    public int      doGetIndexFromStringName( String  enum_str );
    
    /*****************************************************************************
     * doGetValues
     * 
     * This method returns an array of valid strings that identify the possible
     * values for the enumeration. The enumeration must define/override this
     * method for it to work. 
     * 
     * exa: enum Flavor { Chocolate, Vanilla, Strawberry } will return the array
     * { "Chocolate", "Vanilla", "Strawberry"} 
     *****************************************************************************/
    public String[] doGetValues();


    /*****************************************************************************
     * doGetCount
     * 
     * This method returns the number of valid values of the enumeration.
     * 
     * exa: enum Flavor { Chocolate, Vanilla, Strawberry } will return the value
     * '3' given the array returned by myFlavor.doGetValues() 
     *****************************************************************************/
    public int      doGetCount();
    
    /*****************************************************************************
     * doGetIndex,  This method returns the index of the current setting. Use this
     *             method to get the index of the setting in its enumeration. 
     * 
     * examp: enum Flavor { Chocolate, Vanilla, Strawberry }, given the enum instance
     *            myFlavor for Flavor.Chocolate, given code 'myFlavor.doGetIndex()'
     *            will return 0.
     ******************************************************************************/  
    public int      doGetIndex();
}
