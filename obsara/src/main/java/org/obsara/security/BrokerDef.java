/*
 * Holds seven package-visible string fields about a broker, assigned directly by same-package
 * code; toString joins them as name:value pairs.
 */
package org.obsara.security;

class BrokerDef 
{
    String id;
    String name;
    String className;
    String params;
    String conDSType;
    String rootUserName;
    String adminRoleName;
    
    public String toString() 
    {
        return "id:" + id + ", name:" + name + ", className:" + className  + ", params:" + params + ", conDSType:" +conDSType 
                + ", rootUserName:" + rootUserName + ", adminRoleName:" + adminRoleName;
    }
}
