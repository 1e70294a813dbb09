// Stand-in for the vendor's net.bradalin.api.rest.v2.data.Jobs (GET /jobs) and the copy/move/remove job bodies.
package net.bradalin.api.rest.v2.data;

import java.util.List;
import java.util.Map;

public class Jobs {
    public List<Job> jobs;

    public static class Job {
        public String id;
        public String type;
        public String state;
        public Long progress;
        public Long created;
        public Map<String, Object> parameters;
        public Map<String, Object> result;
    }

    public static class JobMountPath {
        public String mountId;
        public String path;
    }

    public static class JobMountPathPair {
        public JobMountPath src;
        public JobMountPath dst;
    }
}
