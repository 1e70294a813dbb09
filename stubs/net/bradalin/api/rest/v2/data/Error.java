// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Error: the JSON body of an error answer.
package net.bradalin.api.rest.v2.data;

import java.util.Map;

public class Error {
    public Err error;

    public static class Err {
        public String code;
        public String message;
        public Map<String, Object> extra;
    }
}
