// Stand-in for the crypto wrapper's Spring configuration (by.telvavan.jce.config.AppConfig): one provider
// bean and one signing bean, both stand-ins (see their files).
package by.telvavan.jce.config;

import by.telvavan.jce.init.JceInitService;
import by.telvavan.jce.sgn.JceSgnService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppConfig {

    @Bean
    public JceInitService jceInitService() {
        return new JceInitService();
    }

    @Bean
    public JceSgnService jceSgnService(JceInitService jceInitService) {
        return new JceSgnService(jceInitService);
    }
}
