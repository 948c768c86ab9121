/*
 * Spring configuration that scans by.telvavan.dpu and by.telvavan.jce for components, loads
 * classpath application.properties and holds two host settings.
 */
package by.telvavan.dpu.util;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan(basePackages = {"by.telvavan.dpu", "by.telvavan.jce"})
@PropertySource(value = "classpath:application.properties")
@Data
public class ContextConfig {

    // The empty default after the colon gives "" instead of a startup failure when the property is
    // absent.
    @Value("${config.host.portal:}")
    private String configHostPortal;

    @Value("${config.host.usd:}")
    private String configHostUsd;

}
