#!/usr/bin/env bash
# Builds the agent and starts it in run/ with the stand-ins of stubs/ (simulated RAID
# controllers from stubs/controllers.txt, FC adapters from stubs/hba.txt, the VDS provider
# in target/). Its settings are run/agent.properties. Extra java options may be given,
# e.g. ./start.sh "-Dos.name=Windows Server 2003"
set -e
cd "$(dirname "$0")"
mvn -B -q process-classes
mkdir -p run && cd run
# the key store the SSL listener uses
[ -f agent.jks ] || keytool -genkeypair -alias agent -keyalg RSA -dname CN=localhost -validity 3650 \
  -keystore agent.jks -storepass changeit -keypass changeit -noprompt
exec java -cp ../target/classes -Djava.library.path=../target \
  -Dnrc.controllers=../stubs/controllers.txt -Dhba.adapters=../stubs/hba.txt \
  -Djavax.net.ssl.keyStore=agent.jks -Djavax.net.ssl.keyStorePassword=changeit "$@" newagent.Agent
