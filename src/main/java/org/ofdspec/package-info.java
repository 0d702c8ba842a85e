/**
 * OFD 文档模型（GB/T 33190-2016），以 JAXB 绑定。所有元素位于 http://www.ofdspec.org/2016 命名空间，前缀 ofd；属性不带命名空间。
 */
@XmlSchema(namespace = "http://www.ofdspec.org/2016", elementFormDefault = XmlNsForm.QUALIFIED,
        xmlns = @XmlNs(prefix = "ofd", namespaceURI = "http://www.ofdspec.org/2016"))
@XmlAccessorType(XmlAccessType.FIELD)
package org.ofdspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
