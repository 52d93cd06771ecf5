/*
 * Wraps a ParamTypeImpl parameter definition, reports its numeric type code as a type name,
 * renders a raw value as an SQL literal for that type, and serializes the parameter with its
 * stored value as one Param XML element. The value is set separately through setValue and is read
 * only by toXml.
 */
package com.calvitro.app.model;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamXml {
    private ParamTypeImpl param = null;
    private String value= "";
    public ParamXml(ParamTypeImpl p) {
        this.param = p;
    }



    public String getName() {
        return param.getName();
    }

    public int getType() {
        return param.getType();
    }

    /**
     * Codes 0 to 4 map to fixed names, and any other code falls back to "String".
     */
    public String getTypeName() {
      switch (param.getType()) {
        case 0:
          return  "Integer";
          case 1:
          return  "Float";

        case 2:
          return  "String";

        case 3:
          return  "Date";

        case 4:
          return  "Arrary";
      }

      return  "String";

    }

    public String getDisplayName() {
        return param.getDisplayName();
    }

   public String formatValue(String orgValue){
     // single quotes are doubled so the value stays inside its SQL literal
     String quoted = orgValue == null ? null : orgValue.replace("'", "''");
     // Codes 0, 1 and 4 and unknown codes pass the value through unquoted; for example, with code
     // 3, 2024-01-05 becomes to_date('2024-01-05','YYYY-MM-DD').
     switch (param.getType()) {
       case 0:
         return  orgValue ;
         case 1:
         return  orgValue ;

       case 2:
         return "'"+quoted+"'" ;

       case 3:
         return "to_date('"+quoted+"','YYYY-MM-DD')" ;

       case 4:
         return  orgValue ;
     }
     return orgValue;
  }

    public void setValue(String v){value = v;}

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again; for
     * example, a<b becomes a&lt;b.
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    

    public StringBuffer toXml() {
        StringBuffer result = new StringBuffer("");
        result.append("<Param Name=\"");
        result.append(this.getName());
        result.append("\" DisplayName=\"");
        result.append(this.getDisplayName());
        result.append("\" Type=\"");
        // Type is written as the numeric code, not the getTypeName text, and only Value passes
        // through escapeXml.
        result.append(this.getType());
        result.append("\" Value=\"");
        result.append(escapeXml(this.value));
        result.append("\" />");

        return result;
    }
}
