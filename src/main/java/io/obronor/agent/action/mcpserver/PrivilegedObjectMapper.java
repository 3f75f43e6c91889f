/*
 * Builds an ObjectMapper subclass that binds JSON into records by matching constructor parameter
 * names and silently skips fields the target type lacks. The static factory configures a
 * JsonMapper builder and copies the built mapper into this subclass through the private
 * constructor. It then registers a named SimpleModule.
 */
package io.obronor.agent.action.mcpserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

/**
 * ObjectMapper configured for deserializing Java records (like JSONRPCRequest).
 * 
 * It registers the parameter names module so constructor parameters can be
 * matched by name, and ignores unknown properties.
 */
public class PrivilegedObjectMapper extends ObjectMapper {
    
    /**
     * Creates a new PrivilegedObjectMapper configured for Java record deserialization.
     * 
     * @return A configured ObjectMapper for record deserialization
     */
    public static PrivilegedObjectMapper create() {
        JsonMapper.Builder builder = JsonMapper.builder()
                // Enable parameter names module to help with records
                .addModule(new ParameterNamesModule())
                // Ignore properties that have no matching field
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        
        // The ObjectMapper copy constructor carries over the builder's module and feature
        // settings, so the subclass keeps them.
        PrivilegedObjectMapper mapper = new PrivilegedObjectMapper(builder.build());
        
        // Register an (empty) named module for record support
        SimpleModule privilegedModule = new SimpleModule("PrivilegedRecordModule");
        mapper.registerModule(privilegedModule);
        
        return mapper;
    }
    
    /**
     * Private, so instances come only from create().
     */
    private PrivilegedObjectMapper(ObjectMapper base) {
        super(base);
    }

}
