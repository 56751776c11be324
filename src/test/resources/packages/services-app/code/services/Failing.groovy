package services

out = new BufferedWriter(new FileWriter(path))
out.write('written before the failure')
throw new IllegalStateException('failed with the writer open')
